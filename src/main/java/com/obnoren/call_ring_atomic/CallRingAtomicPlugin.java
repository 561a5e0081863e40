/*
 * Keeps call-ring records as one JSON object in SharedPreferences and serves method-channel calls
 * that issue, spend, check and cancel rings. Each call goes from onMethodCall into apply under a
 * shared lock. apply loads the map, drops expired records, imports legacy entries, validates room,
 * selector and nonce, runs the method, then commits the whole map back. Records are keyed
 * "nonce:<nonce>" or "invite:<selector>" and hold room, company, nonce, at, state and keepUntil,
 * with at most 4096 entries.
 */
package com.obnoren.call_ring_atomic;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallRingAtomicPlugin implements FlutterPlugin,
    MethodChannel.MethodCallHandler {
  /**
   * Ninety seconds: how far a ring's "at" may differ from now when issued, and the age past which
   * spend reports "stale" and current reports false.
   */
  private static final long WINDOW = 90_000L;
  /**
   * Ten minutes of retention; every new record gets keepUntil = now + KEEP, so a record made at
   * now=0 is pruned by the first call after 600,000.
   */
  private static final long KEEP = 600_000L;
  /**
   * Static, so every plugin instance shares it; apply locks it again, which Java's reentrant
   * monitors allow.
   */
  private static final Object LOCK = new Object();
  private SharedPreferences preferences;
  private MethodChannel channel;
  @Override public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Assigned before the handler is registered, because every call reads it.
    preferences = binding.getApplicationContext().getSharedPreferences(
        "obnoren.call_ring.v2", Context.MODE_PRIVATE);
    channel = new MethodChannel(binding.getBinaryMessenger(),
        "com.obnoren.mobile/call_ring_atomic");
    channel.setMethodCallHandler(this);
  }
  @Override public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    channel = null;
  }
  /**
   * A non-map argument, any validation failure or a failed commit all give the same error. Nothing
   * is stored in those cases because the commit is apply's last step.
   */
  @Override public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      synchronized (LOCK) {
        result.success(apply(preferences, call.method, (Map<?, ?>) call.arguments,
            System.currentTimeMillis()));
      }
    } catch (Exception ignored) {
      result.error("call_ring_atomic_failed",
          "Atomic ring operation refused", null);
    }
  }

  /**
   * Turns a previous-format JSON value into a ringing record, or returns null when the nonce
   * pattern, field types, room length or time range fail. A missing field makes get throw
   * JSONException, which also yields null.
   */
  private static JSONObject legacyRecord(String nonce, String old, long now)
      throws Exception {
    if (!nonce.matches("[A-Za-z0-9_-]{22}")) return null;
    try {
      final JSONObject decoded = new JSONObject(old);
      final Object room = decoded.get("room");
      final Object company = decoded.get("company");
      final Object raw = decoded.get("at");
      if (!(room instanceof String) || ((String) room).isEmpty()
          || ((String) room).length() > 128
          || !(company instanceof Boolean) || !(raw instanceof Long
          || raw instanceof Integer)) {
        return null;
      }
      final long at = ((Number) raw).longValue();
      // With now=1,000,000, "at" is accepted only from 400,000 to 1,090,000.
      if (at < 0 || at < now - KEEP || at > now + WINDOW) return null;
      return new JSONObject()
          .put("room", room)
          .put("company", company)
          .put("nonce", nonce)
          .put("at", at)
          .put("state", "ringing")
          .put("keepUntil", now + KEEP);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Takes the store and the clock as parameters, so a result depends only on them and the
   * arguments.
   */
  static Object apply(SharedPreferences prefs, String method,
      Map<?, ?> args, long now) throws Exception {
    synchronized (LOCK) {
      // A missing key starts from an empty map.
      JSONObject all = new JSONObject(prefs.getString("records", "{}"));
      // Drop records whose retention period has passed.
      ArrayList<String> expired = new ArrayList<>();
      Iterator<String> recordKeys = all.keys();
      while (recordKeys.hasNext()) {
        String k = recordKeys.next();
        JSONObject v = all.getJSONObject(k);
        // Strictly less than now, so a record whose keepUntil equals now survives this call.
        if (v.getLong("keepUntil") < now) expired.add(k);
      }
      for (String k : expired) all.remove(k);
      // Import records kept under the previous storage format.
      if (args.get("legacyRecords") instanceof Map) for (Map.Entry<?, ?> e :
          ((Map<?, ?>) args.get("legacyRecords")).entrySet()) {
        String key = String.valueOf(e.getKey());
        // The prefix is 21 characters, so substring(21) leaves the legacy nonce. A record already
        // stored for that nonce wins over the import.
        if (!key.startsWith("obnoren.call_ring.v1.") || !(e.getValue() instanceof String)) continue;
        String legacyNonce = key.substring(21), nonceKey = "nonce:" + legacyNonce;
        if (all.has(nonceKey)) continue;
        JSONObject migrated = legacyRecord(legacyNonce, (String) e.getValue(), now);
        if (migrated == null) continue;
        // The cap is checked before each insert, so the 4097th record fails the whole call.
        if (all.length() >= 4096) throw new IllegalStateException();
        all.put(nonceKey, migrated);
      }
      // Non-string values throw ClassCastException here, which ends as the channel error.
      String room = (String) args.get("room");
      // A missing or non-boolean company counts as false.
      boolean company = Boolean.TRUE.equals(args.get("company"));
      String selector = (String) args.get("selector");
      String nonce = (String) args.get("nonce");
      if (room == null || room.isEmpty() || room.length() > 128) {
        throw new IllegalArgumentException();
      }
      if (selector != null && (selector.isEmpty() || selector.length() > 1024)) {
        throw new IllegalArgumentException();
      }
      // A selector is a six-element JSON array with company at index 0, room at index 3 and five
      // token strings. For example [true,"a","b","r1","c","d"] fits room "r1" with company true.
      if (selector != null) {
        JSONArray parts = new JSONArray(selector);
        if (parts.length() != 6 || parts.getBoolean(0) != company
            || !parts.getString(3).equals(room)) {
          throw new IllegalArgumentException();
        }
        for (int i = 1; i < 6; i++) {
          if (!parts.getString(i).matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException();
          }
        }
      }
      // Only the two cancel methods may omit the nonce.
      if (!method.equals("cancel") && !method.equals("cancelRing")) {
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{22}")) {
          throw new IllegalArgumentException();
        }
      }
      String key = selector == null ? "nonce:" + nonce : "invite:" + selector;
      JSONObject existing = all.optJSONObject(key);
      Object out;
      switch (method) {
        case "issue": {
          long at = ((Number) args.get("at")).longValue();
          if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{22}")) {
            throw new IllegalArgumentException();
          }
          // With now=100,000 and at=5,000 the gap is 95,000, so null is returned. Returning here
          // skips the commit, so this call's pruning and imports are not saved.
          if (now - at > WINDOW || at - now > WINDOW) return null;
          // An existing record is reused, so repeating issue returns the same nonce while it
          // rings, and null once it is spent or ended.
          if (existing == null) {
            if (all.length() >= 4096) throw new IllegalStateException();
            existing = new JSONObject()
                .put("room", room).put("company", company).put("nonce", nonce)
                .put("at", at).put("state", "ringing").put("keepUntil", now + KEEP);
            all.put(key, existing);
          }
          out = existing.getString("state").equals("ringing")
              ? existing.getString("nonce") : null; break;
        }
        case "spend":
          // Without a stored record or selector, a "legacy" JSON string seeds a ringing record
          // first; malformed JSON throws.
          if (existing == null && selector == null
              && args.get("legacy") instanceof String) {
            JSONObject legacy = new JSONObject((String) args.get("legacy"));
            existing = new JSONObject()
                .put("room", legacy.getString("room"))
                .put("company", legacy.getBoolean("company"))
                .put("nonce", nonce).put("at", legacy.getLong("at"))
                .put("state", "ringing").put("keepUntil", now + KEEP);
            if (all.length() >= 4096) throw new IllegalStateException();
            all.put(key, existing);
          }
          if (existing == null) { out = "unknown"; break; }
          if (!existing.optString("state").equals("ringing")) { out = "handled"; break; }
          // A wrong nonce leaves the state alone, but a wrong room or company below still consumes
          // the ring.
          if (!existing.getString("nonce").equals(nonce)) {
            out = "mismatch"; break;
          }
          if (!existing.getString("room").equals(room)
              || existing.getBoolean("company") != company) {
            existing.put("state", "spent"); out = "mismatch"; break;
          }
          existing.put("state", "spent");
          // With at=10,000 and now=100,001 the age is 90,001, so the result is "stale". The record
          // is still marked spent.
          out = now - existing.getLong("at") > WINDOW ? "stale" : "answered"; break;
        case "current":
          // A "spent" record still counts as current. Only "ended", a mismatch or age over WINDOW
          // give false.
          out = existing != null && existing.getString("room").equals(room)
              && existing.getBoolean("company") == company
              && existing.optString("nonce").equals(nonce)
              && !existing.optString("state").equals("ended")
              && now - existing.getLong("at") <= WINDOW; break;
        case "cancel":
          if (selector != null) {
            // Creates an ended placeholder when no record exists. A later issue with the same
            // selector then finds state "ended" and returns null.
            if (existing == null) {
              if (all.length() >= 4096) throw new IllegalStateException();
              existing = new JSONObject()
                  .put("room", room).put("company", company).put("nonce", "")
                  .put("at", now).put("keepUntil", now + KEEP);
              all.put(key, existing);
            }
            if (!existing.getString("room").equals(room)
                || existing.getBoolean("company") != company) {
              throw new IllegalArgumentException();
            }
            existing.put("state", "ended");
            out = true; break;
          }
          // End all rings for the room and count its open invites.
          int matching = 0;
          Iterator<String> cancelKeys = all.keys();
          while (cancelKeys.hasNext()) {
            String k = cancelKeys.next();
            JSONObject v = all.getJSONObject(k);
            if (v.getString("room").equals(room)
                && v.getBoolean("company") == company) {
              // Only ring records are ended. Invite records are counted but keep their state.
              if (k.startsWith("nonce:")) v.put("state", "ended");
              else if (k.startsWith("invite:")) matching++;
            }
          }
          out = matching; break;
        // Ends the room's rings whose "at" equals the given value. With rings at 1,000 and 2,000
        // and at=1,000, the first ends and the result is false.
        case "cancelRing": {
          if (selector != null || !(args.get("at") instanceof Number)) {
            throw new IllegalArgumentException();
          }
          long at = ((Number) args.get("at")).longValue();
          boolean newer = false;
          Iterator<String> ringKeys = all.keys();
          while (ringKeys.hasNext()) {
            String k = ringKeys.next();
            JSONObject v = all.getJSONObject(k);
            if (!k.startsWith("nonce:") || !v.getString("room").equals(room)
                || v.getBoolean("company") != company) {
              continue;
            }
            long recordAt = v.getLong("at");
            if (recordAt == at) {
              v.put("state", "ended");
            } else if (recordAt > at) {
              newer = true;
            }
          }
          // True only when no later ring exists for the room.
          out = !newer; break;
        }
        default: throw new IllegalArgumentException();
      }
      // commit writes synchronously, so success is reported only after the whole map is stored.
      if (!prefs.edit().putString("records", all.toString()).commit()) {
        throw new IllegalStateException();
      }
      return out;
    }
  }

}
