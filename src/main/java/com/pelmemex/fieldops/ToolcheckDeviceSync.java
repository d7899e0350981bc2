/*
 * Drives delivery of queued checks and the refresh of published checklists through
 * ToolcheckDeviceStore. Triggers come from a default-network callback, from coming to the
 * foreground and from queued, all ending in request, which keeps one unique WorkManager job
 * scheduled and, only in the foreground while online, also starts a single in-process thread. That
 * thread and ToolcheckDeviceWorker both call run, serialized on REPLAY, which sends WAITING
 * entries first and then lets prepare download the bootstrap and each team's catalog. Each stored
 * change is followed by a package-local broadcast so screens can reload.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class ToolcheckDeviceSync {
  static final String ACTION = "com.pelmemex.toolcheck.STATE_CHANGED";
  /**
   * Registered once per process; the null check stops repeated initialize calls from adding
   * callbacks.
   */
  private static ConnectivityManager.NetworkCallback callback;
  // Set while the app is in the foreground; only then does a network change
  // start an immediate sync thread.
  private static volatile boolean foreground;
  // Serializes sync runs within this process.
  private static final Object REPLAY = new Object();
  /**
   * True while a request thread runs; compareAndSet lets only one start at a time.
   */
  private static final AtomicBoolean running = new AtomicBoolean();

  static void initialize(Context context) {
    var app = context.getApplicationContext();
    // Unique work keeps repeated calls from duplicating the request.
    schedule(app, false);
    try {
      var manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager != null && callback == null) {
        manager.registerDefaultNetworkCallback(
            callback =
                new ConnectivityManager.NetworkCallback() {
                  @Override
                  public void onAvailable(Network network) {
                    request(app);
                  }

                  @Override
                  public void onCapabilitiesChanged(
                      Network network, NetworkCapabilities capabilities) {
                    // Internet capability does not prove the server is
                    // reachable; the sync itself finds that out.
                    if (capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)) request(app);
                  }
                });
      }
    } catch (RuntimeException ignored) {
      // WorkManager constraints remain as the platform fallback.
    }
  }

  /**
   * Going to the background only stops new threads from starting; a thread already running
   * finishes.
   */
  static void foreground(Context context, boolean active) {
    foreground = active;
    if (active) request(context);
  }

  /**
   * KEEP leaves an existing job alone, while APPEND_OR_REPLACE chains a new run after it, so newly
   * queued work gets a run that starts after the current one. Jobs need a connected network and
   * back off exponentially from 30 seconds on retry.
   */
  static void schedule(Context context, boolean replace) {
    try {
      var work =
          new OneTimeWorkRequest.Builder(ToolcheckDeviceWorker.class)
              .setConstraints(
                  new Constraints.Builder()
                      .setRequiredNetworkType(NetworkType.CONNECTED)
                      .build())
              .setBackoffCriteria(
                  BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
              .build();
      WorkManager.getInstance(context)
          .enqueueUniqueWork(
              "clearcurrent-toolcheck-device",
              replace ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.KEEP,
              work);
    } catch (RuntimeException ignored) {
      // Scheduling failures are ignored; saved work stays on the device.
    }
  }

  /**
   * Called after a check is queued: forces a follow-up job, tells screens, and tries an immediate
   * sync.
   */
  static void queued(Context context) {
    schedule(context, true);
    notifyState(context);
    request(context);
  }

  static void request(Context context) {
    Context app = context.getApplicationContext();
    schedule(app, false);
    // When no thread starts here, the job scheduled above still delivers later.
    if (!foreground
        || NativeConnectivity.isOffline(app)
        || !running.compareAndSet(false, true)) return;
    new Thread(
            () -> {
              try {
                // This thread never reports cancellation; only the time budgets stop it early.
                run(app, () -> false);
              } catch (Exception ignored) {
                // Failures are already recorded in the stored status.
              } finally {
                running.set(false);
                notifyState(app);
              }
            },
            "toolcheck-sync")
        .start();
  }

  static void notifyState(Context context) {
    // setPackage limits delivery to receivers in this app.
    context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
  }

  /**
   * Returns retry true when work remains: offline with a queue, cancellation or a time budget
   * stopping early, a retryable status, or a network error. No token, a 401 or 403 during
   * delivery, or a finished pass returns false.
   */
  static Outcome run(Context context, BooleanSupplier cancelled) throws Exception {
    synchronized (REPLAY) {
    var store = new ToolcheckDeviceStore(context);
    var token = store.token();
    if (token.isEmpty()) return new Outcome(false);
    if (NativeConnectivity.isOffline(context))
      return new Outcome(store.pending().length() > 0);
    var api = new ToolcheckDeviceApi();
    // Entries queued after this copy wait for a later run.
    var pending = store.pending();
    // Delivery gets at most three minutes per run.
    var deliveryStarted = System.nanoTime();
    var retry = false;
    for (var index = 0; index < pending.length(); index += 1) {
      if (cancelled.getAsBoolean()
          || System.nanoTime() - deliveryStarted > TimeUnit.MINUTES.toNanos(3)) {
        retry = true;
        break;
      }
      var capsule = pending.getJSONObject(index);
      // NEEDS_REVIEW entries are skipped and stay queued.
      if (!"WAITING".equals(capsule.optString("state"))) continue;
      // A connection revoked while the previous request was in flight must
      // not send a queued observation with the old credential.
      if (!token.equals(store.token())) return new Outcome(false);
      try {
        var receipt = api.submit(token, capsule.getJSONObject("body"));
        ToolcheckDevicePolicy.receipt(receipt);
        store.acknowledge(token, capsule.getString("localId"), receipt);
        notifyState(context);
      } catch (ToolcheckDeviceApi.Failure failure) {
        // A non-retryable status other than 401 or 403 marks the entry NEEDS_REVIEW and the loop
        // moves on to the next entry.
        store.failed(token, capsule.getString("localId"), failure.status, failure.getMessage());
        notifyState(context);
        if (failure.status == 401 || failure.status == 403)
          return new Outcome(false);
        if (NativeSyncPolicy.retryableStatus(failure.status)) {
          // Stop delivering for now and ask for a later retry.
          retry = true;
          break;
        }
      } catch (Exception error) {
        // The entry stays waiting and is retried with the same idempotency key.
        store.status(token, "Connection unavailable. Saved checks will retry automatically.");
        notifyState(context);
        return new Outcome(true);
      }
    }
    if (cancelled.getAsBoolean()) return new Outcome(true);
    try {
      // Catalogs refresh even after delivery stopped on a retryable status, and that retry
      // survives a clean prepare through the or.
      return new Outcome(prepare(context, api, store, token, cancelled) || retry);
    } catch (ToolcheckDeviceApi.Failure failure) {
      // A 401 or 403 here blocks the connection, so enqueue refuses new checks until connect or
      // saveBootstrap clears it.
      if (failure.status == 401 || failure.status == 403) {
        store.block(token, failure.getMessage());
      } else store.status(token, failure.getMessage());
      notifyState(context);
      return new Outcome(NativeSyncPolicy.retryableStatus(failure.status));
    } catch (Exception error) {
      store.status(token, "Saved work is available offline. Connect to refresh the published checklists.");
      notifyState(context);
      return new Outcome(true);
    }
    }
  }

  /**
   * Returns true only when cancellation or the 90-second budget stops the loop; saveBootstrap
   * prunes catalogs of dropped teams before any download.
   */
  static boolean prepare(Context context, ToolcheckDeviceApi api,
      ToolcheckDeviceStore store, String token, BooleanSupplier cancelled) throws Exception {
    var bootstrap = api.bootstrap(token);
    store.saveBootstrap(token, bootstrap);
    notifyState(context);
    var teams = bootstrap.getJSONArray("teams");
    // Catalog downloads get at most 90 seconds per run; the rest wait for a retry.
    var catalogsStarted = System.nanoTime();
    int completed = 0;
    for (int index = 0; index < teams.length(); index += 1) {
      if (cancelled.getAsBoolean()
          || System.nanoTime() - catalogsStarted > TimeUnit.SECONDS.toNanos(90)) {
        store.status(token, "Some checklists are still preparing. Connect to finish downloading them.");
        notifyState(context);
        return true;
      }
      var teamId = teams.getJSONObject(index).getString("id");
      try {
        store.saveCatalog(token, teamId, api.catalog(token, teamId));
        completed += 1;
      } catch (ToolcheckDeviceApi.Failure failure) {
        // These statuses drop that team's cached catalog; any other failure
        // ends the sync.
        if (failure.status == 403 || failure.status == 404 || failure.status == 409)
          store.invalidateCatalog(token, teamId);
        else throw failure;
      }
      // With three teams the status reads 1 of 3, 2 of 3, 3 of 3, counting invalidated teams too,
      // while completed counts only saved catalogs.
      store.status(token, "Preparing published checklists · " + (index + 1) + " of " + teams.length());
      notifyState(context);
    }
    store.status(
        token,
        completed + " published checklist(s) prepared for offline use. "
            + store.pending().length() + " check(s) waiting for server receipt.");
    notifyState(context);
    return false;
  }

  /**
   * Carries only the retry flag, which the worker maps to Result.retry or Result.success.
   */
  static final class Outcome {
    final boolean retry;

    Outcome(boolean retry) {
      this.retry = retry;
    }
  }
}
