/*
 * Runs ToolcheckDeviceSync.run as a WorkManager job that stops early when the job is stopped, and
 * asks for a retry when run reports remaining work or throws anything, OutOfMemoryError included.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ToolcheckDeviceWorker extends Worker {
  public ToolcheckDeviceWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    try {
      return ToolcheckDeviceSync.run(getApplicationContext(), this::isStopped).retry
          ? Result.retry()
          : Result.success();
    } catch (RuntimeException | OutOfMemoryError ignored) {
      return Result.retry();
    } catch (Exception ignored) {
      return Result.retry();
    }
  }
}
