/*
 * Caches one lazily loaded value under the instance lock and never hands back null. A static check
 * refuses to start a new key while an old alias or values prefixed as protected remain.
 */
package com.pelmemex.fieldops;

final class SecureKeyAccess<T> {
  interface Loader<V> {
    V load() throws Exception;
  }

  private T cached;

  synchronized T get(Loader<T> loader) throws Exception {
    if (cached == null) {
      T loaded = loader.load();
      if (loaded == null) {
        throw new IllegalStateException("The protected storage key is unavailable");
      }
      cached = loaded;
    }
    return cached;
  }

  static void requireNewIdentity(
      boolean keyExists, Iterable<String> storedNames, String protectedValuePrefix) {
    if (keyExists) {
      throw new IllegalStateException("The existing protected storage key is unavailable");
    }
    for (String name : storedNames) {
      if (name.startsWith(protectedValuePrefix)) {
        throw new IllegalStateException(
            "Retained protected data requires its original storage key");
      }
    }
  }
}
