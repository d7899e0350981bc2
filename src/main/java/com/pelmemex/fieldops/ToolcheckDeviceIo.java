package com.pelmemex.fieldops;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All local storage work runs on one thread, so tasks run one at a time in submission order.
 */
final class ToolcheckDeviceIo {
    private static final ExecutorService local = Executors.newSingleThreadExecutor(r -> new Thread(r, "toolcheck-local-storage"));
    // Pending save per key; a newer save replaces one not yet run, so only the
    // newest task for a key is executed.
    private static final LinkedHashMap<String, Runnable> latest = new LinkedHashMap<>();

    static void execute(Runnable task) {
        local.execute(task);
    }

    static void saveLatest(String key, Runnable task) {
        synchronized (latest) {
            boolean alreadyScheduled = latest.containsKey(key);
            latest.put(key, task);
            // Only one drain task is queued per key; later saves just replace the runnable it will
            // pick up.
            if (alreadyScheduled) return;
            local.execute(() -> {
                final Runnable newest;
                // Removing under the lock means a save that arrives while this one runs schedules
                // a fresh task.
                synchronized (latest) { newest = latest.remove(key); }
                if (newest != null) newest.run();
            });
        }
    }

    private ToolcheckDeviceIo() {}
}
