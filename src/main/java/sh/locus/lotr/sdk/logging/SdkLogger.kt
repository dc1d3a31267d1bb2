/*
 * Sends the SDK's log lines to Logcat under one tag, which tests read back through ShadowLog.
 */
package sh.locus.lotr.sdk.logging

import android.util.Log

object SdkLogger {

    const val TAG = "LotrSdk"

    fun logError(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }

    fun logAuthError() {
        Log.e(TAG, "Auth error (errorCode 1002)")
    }

    fun logUnauthorized() {
        Log.w(TAG, "Unauthorized")
    }
}
