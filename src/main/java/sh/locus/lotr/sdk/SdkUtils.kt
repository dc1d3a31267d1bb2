/*
 * Small stateless checks of runtime permissions and the device's API level.
 */
package sh.locus.lotr.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object SdkUtils {

    fun hasPermission(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Build.VERSION_CODES.P is API 28, so Android 9 and later pass.
     */
    fun isAtLeastApi28() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** Settings.Global, which the mobile data check falls back to, exists from API 17 on. */
    fun isMobileDataCheckUnsupported() = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
}
