package errors;

import android.util.Log;

/** Reports failures that callers do not throw. */
public final class Failures {

    private static final String TAG = "DoorPopFailure";

    private Failures() {}

    public static void report(String message) {
        Log.e(TAG, message);
    }
}
