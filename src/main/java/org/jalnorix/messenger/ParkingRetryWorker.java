/*
 * Runs one scheduled parking attempt using the attempt number and source from its input data.
 * Retries are enqueued as new work by ParkingLocationHelper, so this always reports success.
 */
package org.jalnorix.messenger;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ParkingRetryWorker extends Worker {
    public static final String KEY_ATTEMPT = "attempt";
    public static final String KEY_SOURCE = "source";

    public ParkingRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        int attempt = getInputData().getInt(KEY_ATTEMPT, 0);
        String source = getInputData().getString(KEY_SOURCE);
        ParkingLocationHelper.handleScheduledParkingAttempt(getApplicationContext(), attempt, source);
        return Result.success();
    }
}
