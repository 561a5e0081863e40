package com.obnoren.obnoren_mobile

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object ResourceCloser {
  @Throws(Exception::class)
  fun close(resource: Any) {
    // AutoCloseable is checked first. Any type not listed throws IllegalArgumentException.
    when (resource) {
      is AutoCloseable -> resource.close()
      is ExecutorService -> close(resource)
      is TypedArray -> resource.recycle()
      is MediaMetadataRetriever -> resource.release()
      is MediaDrm -> resource.release()
      else -> throw IllegalArgumentException()
    }
  }

  fun close(executor: ExecutorService) {
    // The shared common pool is never shut down.
    if (executor === ForkJoinPool.commonPool()) return
    if (executor.isTerminated) return
    executor.shutdown()
    // Consume interruption, finish the shutdown and only then restore it.
    var interrupted = false
    var terminated = false
    while (!terminated) {
      terminated =
        try {
          // Waits in one-day steps until the executor has terminated.
          executor.awaitTermination(1, TimeUnit.DAYS)
        } catch (_: InterruptedException) {
          // The first interrupt escalates to shutdownNow. Later ones only keep the loop waiting.
          if (!interrupted) {
            executor.shutdownNow()
            interrupted = true
          }
          false
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
  }
}
