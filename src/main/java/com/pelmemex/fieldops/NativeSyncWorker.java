/*
 * Runs one background sync pass under WorkManager and reports whether it should run again. It
 * first notes whether the signed-in actor already has a download checkpoint, resumes any pending
 * bootstrap, syncs the queue, then waits for reference preparation, which may resume the bootstrap
 * again if a checkpoint appeared meanwhile. Any retryable stage turns the whole result into
 * Result.retry().
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class NativeSyncWorker extends Worker {
    public NativeSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            ApiClient api = new ApiClient(context);
            String actor = api.authenticatedActor();
            // Taken before any bootstrap work, so the later check counts only a checkpoint created
            // during this run; the second authenticatedActor call requires the account to be
            // unchanged.
            boolean checkpointBeforeBootstrap = !actor.isEmpty()
                    && actor.equals(api.authenticatedActor())
                    && new NativeStore(context)
                    .readDownloadCheckpoint(actor) != null;
            boolean bootstrapRetry = NativeAutoSync.resumePendingBootstrap(
                    context, actor, this::isStopped);
            NativeAutoSync.Result result = NativeAutoSync.sync(context, false, this::isStopped);
            // Waits up to two minutes for reference preparation; a download checkpoint that
            // only appears during this run resumes the pending bootstrap.
            final boolean[] lateCheckpoint = {false};
            boolean referencesReleased = OfflinePreparationPolicy.awaitReferencesWithLateCheckpoint(
                    bootstrapRetry,
                    () -> OfflinePreparation.awaitIdle(
                            context, this::isStopped, TimeUnit.MINUTES.toMillis(2)),
                    () -> !checkpointBeforeBootstrap
                            && !isStopped()
                            && !actor.isEmpty()
                            && actor.equals(api.authenticatedActor())
                            && new NativeStore(context)
                            .readDownloadCheckpoint(actor) != null,
                    () -> {
                        lateCheckpoint[0] = true;
                        return NativeAutoSync.resumePendingBootstrap(
                                context, actor, this::isStopped);
                    });
            // One failing stage is enough to retry: a pending bootstrap, a retryable queue result,
            // or references not released within the wait.
            boolean retry = bootstrapRetry
                    || result.retryable
                    || !referencesReleased;
            Log.i("FieldOpsSync", "Worker outcome retry=" + retry
                    + ", bootstrapRetry=" + bootstrapRetry
                    + ", lateCheckpoint=" + lateCheckpoint[0]
                    + ", referencesReady=" + referencesReleased
                    + ", remaining=" + result.remaining
                    + ", completed=" + result.completed);
            return retry ? Result.retry() : Result.success();
        } catch (RuntimeException | OutOfMemoryError workerBoundaryFailure) {
            // The remaining queue is kept for a later run instead of crashing the application.
            return Result.retry();
        }
    }
}
