/*
 * Takes a snapshot of device connectivity, carrier, location-mode and mobile-data state and queues
 * it as an AsyncUpdate row to be sent later. logSettings is the only public entry point. It needs
 * a stored user, lets two collectors write extra keys into the settings map from preferences, then
 * builds an AppSettingsLogRequest that holds that map serialized as JSON. Each collector has its
 * own catch, so if one fails, the other still runs and the row is still inserted.
 */
package sh.locus.lotr.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager

import java.util.Date

import javax.inject.Inject

import sh.locus.lotr.model.AppSettingsLogRequest
import sh.locus.lotr.sdk.JsonParser
import sh.locus.lotr.sdk.PreferencesManager
import sh.locus.lotr.sdk.SdkUtils
import sh.locus.lotr.sdk.SyncKeyBuilder
import sh.locus.lotr.sdk.db.AsyncUpdate
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.logging.SdkLogger

class SettingsLogger @Inject constructor(
    private val appContext: Context,
    private val asyncUpdateDao: AsyncUpdateDao,
    private val preferencesManager: PreferencesManager,
    private val jsonParser: JsonParser
) {

    fun logSettings() {
        // Without a stored user no sync key can be built, so nothing is collected or queued.
        val user = preferencesManager.getUser() ?: return
        val settings = preferencesManager.getSettings()
        try {
            // The collectors change the settings map in place, so they must run before the map is
            // serialized into the request below.
            collectConnectionState(appContext, settings)
        } catch (e: Exception) {
            SdkLogger.logError(e, "SettingsLogger - logSettings - collectConnectionState")
        }
        try {
            collectCarrierInfo(appContext, settings)
        } catch (e: Exception) {
            SdkLogger.logError(e, "SettingsLogger - logSettings - collectCarrierInfo")
        }
        val settingsLog = AppSettingsLogRequest()
            .createdOn(Date())
            .appVersion(16)
            .locationMode(getLocationMode(appContext))
            .mobileData(isMobileDataEnabled(appContext))
            .unsentCount(asyncUpdateDao.getUnsentCount())
            .locationLastCapturedOn(
                Date(preferencesManager.getLastLocation()?.timestamp ?: 0L)
            )
            .settings(jsonParser.toJson(settings))
        // No data payload is set, so the whole log travels as JSON in the metadata field.
        val asyncUpdate = AsyncUpdate(
            type = 6,
            syncKey = SyncKeyBuilder.buildSyncKey(user.clientId, user.userId),
            dataOrNull = null,
            metadata = jsonParser.toJson(settingsLog),
        )
        asyncUpdateDao.insert(asyncUpdate)
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private fun collectConnectionState(context: Context, map: MutableMap<String, Any>) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        map["wifiStatus"] = wifiManager.isWifiEnabled
        // When connectionInfo is null, the supplicant-state and SSID keys are not written, so the
        // map keeps whatever it held under them.
        wifiManager.connectionInfo?.let {
            map["wifiSupplicantState"] = it.supplicantState.toString()
            map["wifiSSID"] = it.ssid
        }
        // The byte counts come from TrafficStats for this app's uid only, not for the whole
        // device.
        map["dataUsageReceived"] = formatMegabytes(
            TrafficStats.getUidRxBytes(context.applicationInfo.uid)
        )
        map["dataUsageSent"] = formatMegabytes(
            TrafficStats.getUidTxBytes(context.applicationInfo.uid)
        )
    }

    /**
     * Divides by 1048576 (1024 × 1024), so 5242880 bytes gives "5.00 MB". The number is formatted
     * with the default locale, so the decimal separator can differ between devices.
     */
    private fun formatMegabytes(bytes: Long) = "%.2f MB".format(bytes / 1048576F)

    @SuppressLint("MissingPermission")
    private fun collectCarrierInfo(context: Context, map: MutableMap<String, Any>) {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return
        // When the network operator name is blank, the SIM operator name is used instead.
        map["carrierOperatorName"] = telephonyManager.networkOperatorName.ifBlank {
            telephonyManager.simOperatorName
        }
        if (
            SdkUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            // Signal strength of the first GSM, CDMA or LTE cell found
            var signalStrength = 0
            // List order decides the result: the first GSM, CDMA or LTE entry wins, whatever its
            // type. With an empty list or no matching cell, the value stays 0.
            for (cellInfo in telephonyManager.allCellInfo) {
                if (cellInfo is CellInfoGsm) {
                    signalStrength = cellInfo.cellSignalStrength.dbm
                    break
                } else if (cellInfo is CellInfoCdma) {
                    signalStrength = cellInfo.cellSignalStrength.dbm
                    break
                } else if (cellInfo is CellInfoLte) {
                    signalStrength = cellInfo.cellSignalStrength.dbm
                    break
                }
            }
            map["carrierSignalStrength"] = signalStrength
        }
    }

    private fun getLocationMode(context: Context): String {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // On API 28 and above, the master location switch is checked first. Below that, only the
        // provider checks decide the mode.
        if (SdkUtils.isAtLeastApi28() && !locationManager.isLocationEnabled) {
            return "LOCATION_MODE_OFF"
        }
        return try {
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            val passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
            // Cases are tested in order. With all three providers on, the first case matches and
            // gives HIGH_ACCURACY. With only GPS on, no case matches and the result is OFF.
            when {
                gpsEnabled && networkEnabled -> "LOCATION_MODE_HIGH_ACCURACY"
                networkEnabled && passiveEnabled -> "LOCATION_MODE_BATTERY_SAVING"
                gpsEnabled && passiveEnabled -> "LOCATION_MODE_SENSORS_ONLY"
                else -> "LOCATION_MODE_OFF"
            }
        } catch (exception: SecurityException) {
            "LOCATION_MODE_OFF"
        }
    }

    private fun isMobileDataEnabled(context: Context): Boolean {
        // When the check is unsupported, the method reports enabled without querying anything.
        if (SdkUtils.isMobileDataCheckUnsupported()) {
            return true
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            // Hidden getter, read via reflection; falls back to the global setting
            val method = connectivityManager.javaClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            method.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            Settings.Global.getInt(
                context.contentResolver,
                "mobile_data",
                1
            ) == 1
        }
    }
}
