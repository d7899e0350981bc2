/*
 * Keeps at most one remembered login as a version-1 JSON string under a single key, through a
 * Storage that either wraps SecurePrefs or is injected. successful saves the login only when
 * remembering was requested and otherwise forgets it. signOut blanks the password but keeps the
 * entry for the same actor. read returns null for any record without version 1, a username and an
 * actor. The public operations synchronize on the store.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stores one explicitly remembered login in protected device storage.
 * A confirmed successful login is required before a credential can be saved.
 */
final class RememberedLoginStore {
  static final String PREFS = "clearcurrent_login";
  static final String KEY = "remembered_login";
  private final Storage storage;

  interface Storage {
    String read();
    void write(String value);
    void remove();
  }

  RememberedLoginStore(Context context) {
    final SecurePrefs preferences = new SecurePrefs(context, PREFS);
    this.storage = new Storage() {
      @Override
      public String read() {
        // An empty default makes the JSONObject parse fail, and read then returns null.
        return preferences.getString(KEY, "");
      }

      @Override
      public void write(String value) {
        preferences.putStringDurable(KEY, value);
      }

      @Override
      public void remove() {
        preferences.removeDurable(KEY);
      }
    };
  }

  RememberedLoginStore(Storage storage) {
    this.storage = storage;
  }

  synchronized Login read() {
    try {
      JSONObject value = new JSONObject(storage.read());
      String username = value.optString("username");
      String actorId = value.optString("actorId");
      // The password may be empty, as after signOut, and hasPassword then reports false.
      if (value.optInt("version") != 1 || username.isEmpty() || actorId.isEmpty()) return null;
      return new Login(username, value.optString("password"), actorId);
    } catch (Exception ignored) {
      return null;
    }
  }

  synchronized void successful(
      boolean requested, String username, String password, String actorId) {
    if (!requested) {
      forget();
      return;
    }
    if (username == null
        || username.trim().isEmpty()
        || password == null
        || password.isEmpty()
        || actorId == null
        || actorId.isEmpty()) {
      throw new IllegalArgumentException(
          "A confirmed successful login is required before remembering it.");
    }
    // Only the username is trimmed; the password is saved exactly as given.
    save(username.trim(), password, actorId);
  }

  synchronized void signOut(String actorId) {
    Login current = read();
    if (current == null) return;
    // A stored login for another actor, or a null actorId, removes the whole entry.
    if (!current.actorId.equals(actorId)) {
      forget();
      return;
    }
    // Blanking the password keeps the username and actor, so read still returns this login with
    // hasPassword false.
    save(current.username, "", current.actorId);
  }

  synchronized void forget() {
    storage.remove();
  }

  private void save(String username, String password, String actorId) {
    try {
      storage.write(
          new JSONObject()
              .put("version", 1)
              .put("username", username)
              .put("password", password)
              .put("actorId", actorId)
              .toString());
    } catch (Exception ignored) {
      // JSON or storage write failures are reported as IllegalStateException.
      throw new IllegalStateException(
          "Unable to protect the remembered login on this device.");
    }
  }

  static final class Login {
    final String username;
    final String password;
    final String actorId;

    Login(String username, String password, String actorId) {
      this.username = username;
      this.password = password;
      this.actorId = actorId;
    }

    boolean hasPassword() {
      return !password.isEmpty();
    }
  }
}
