/*
 * Stand-in for com.google.android.gms.wallet.AutoResolveHelper (play-services-wallet is not served
 * to this build): when the task ends it answers the activity's onActivityResult with the request
 * code, RESULT_OK and the result in the Intent, or RESULT_CANCELED when the task failed (there is
 * no Google Pay sheet to show here).
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    private static final String TAG = "AutoResolveHelper";

    private AutoResolveHelper() {
    }

    public static <TResult extends AutoResolvableResult> void resolveTask(Task<TResult> task, Activity activity,
                                                                          int requestCode) {
        task.addOnCompleteListener(activity, completedTask -> {
            Intent data = new Intent();
            // A failed task gives RESULT_CANCELED here, where the library gives
            // AutoResolveHelper.RESULT_ERROR with a Status.
            int resultCode = Activity.RESULT_CANCELED;
            if (completedTask.isSuccessful() && completedTask.getResult() != null) {
                completedTask.getResult().putIntoIntent(data);
                resultCode = Activity.RESULT_OK;
            }
            sendResult(activity, requestCode, resultCode, data);
        });
    }

    private static void sendResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PendingIntent pendingResult = activity.createPendingResult(requestCode, data,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingResult == null) {
            Log.w(TAG, "No pending result for request " + requestCode);
            return;
        }
        try {
            pendingResult.send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Could not send the result of request " + requestCode, e);
        }
    }
}
