/*
 * Tracks whether a register/unregister pair of callbacks is currently in effect, so that start,
 * stop and dispose can be called in any order. needsCleanup is set before register runs, so a
 * register that throws partway still gets an unregister attempt. An unregister that fails with a
 * SecurityException leaves needsCleanup set. The next start then retries clear and registers only
 * if that retry succeeds. After dispose, start does nothing.
 */
package com.obnoren.obnoren_mobile

class ScreenCaptureRegistration(
    private val register: () -> Unit,
    private val unregister: () -> Unit,
    private val report: (String, RuntimeException) -> Unit,
) {
    private var disposed = false
    private var needsCleanup = false

    var active = false
        private set

    fun start() {
        if (disposed || active) {
            return
        }
        // Retry a registration that earlier failed to unregister
        // before registering again.
        if (needsCleanup) {
            clear()
        }
        if (needsCleanup) {
            return
        }
        needsCleanup = true
        try {
            register()
            active = true
        } catch (error: SecurityException) {
            report("register_denied", error)
            clear()
        } catch (error: IllegalStateException) {
            report("register_state_failed", error)
            clear()
        }
    }

    fun stop() {
        // Safe to call repeatedly; unregister runs only while a registration may still be in
        // effect.
        active = false
        if (needsCleanup) {
            clear()
        }
    }

    fun dispose() {
        disposed = true
        stop()
    }

    private fun clear() {
        active = false
        try {
            unregister()
            needsCleanup = false
        } catch (error: IllegalStateException) {
            // Treated as already unregistered.
            needsCleanup = false
            report("unregister_state_recovered", error)
        } catch (error: SecurityException) {
            // needsCleanup stays true here, so a later start or stop tries unregistering again.
            report("unregister_denied", error)
        }
    }
}
