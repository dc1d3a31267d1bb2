/*
 * Checks what SettingsLogger queues: each logSettings call should add one row to the real
 * Robolectric database, and that row's metadata is JSON holding a nested settings JSON string.
 * Each test adjusts preferences, telephony, location or global settings, then logs and reads back
 * the newest row.
 */
package sh.locus.lotr.sdk.location

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationManager.PASSIVE_PROVIDER
import android.provider.Settings
import android.telephony.TelephonyManager

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder

import sh.locus.lotr.sdk.JsonParser
import sh.locus.lotr.sdk.PreferencesManager
import sh.locus.lotr.sdk.db.AsyncUpdateDao

@RunWith(RobolectricTestRunner::class)
class SettingsLoggerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences =
        context.getSharedPreferences(PreferencesManager.NAME, Context.MODE_PRIVATE).edit()
    private val dao = AsyncUpdateDao(context)
    private val logger = SettingsLogger(context, dao, PreferencesManager(context), JsonParser())
    private val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))

    @Before
    fun storeUser() {
        // Without a stored user nothing is queued, as queuesNothingWithoutUser shows.
        preferences.putString(PreferencesManager.USER, """{"clientId":"c","userId":"u"}""").commit()
    }

    /** Logs once and gives the newest row's type, sync key, data and metadata. */
    private fun logAndReadRow(): List<String?> {
        logger.logSettings()
        val sql =
            "SELECT type, sync_key, data, metadata FROM ${AsyncUpdateDao.TABLE} ORDER BY id DESC"
        dao.readableDatabase.rawQuery(sql, null).use {
            it.moveToFirst()
            // getString returns every column as text, so the integer type comes back as a string
            // and a NULL data column as null.
            return (0..3).map(it::getString)
        }
    }

    private fun logAndReadMetadata() = JSONObject(logAndReadRow()[3]!!)

    /**
     * The settings value is JSON text inside the metadata, so it is parsed twice.
     */
    private fun logAndReadSettings() = JSONObject(logAndReadMetadata().getString("settings"))

    @Test
    fun queuesOneSnapshotRow() {
        preferences.putString(PreferencesManager.SETTINGS, """{"interval":15}""")
            .putString(PreferencesManager.LAST_LOCATION, """{"timestamp":1765843200000}""").commit()
        telephony.setNetworkOperatorName("Net")
        val (type, syncKey, data, metadata) = logAndReadRow()
        // Expects one row with no data under the user's c/u sync key.
        assertEquals(listOf("6", "c/u", null, 1), listOf(type, syncKey, data, dao.getUnsentCount()))
        val json = JSONObject(metadata!!)
        val keys = listOf("appVersion", "unsentCount", "locationLastCapturedOn", "mobileData")
        // An unsentCount of 0 means the count excludes the row being queued, and the stored
        // timestamp passes through unchanged.
        assertEquals(listOf<Any>(16, 0, 1765843200000, true), keys.map(json::get))
        val settings = JSONObject(json.getString("settings"))
        // The stored interval is merged with device readings such as wifi status and the operator
        // name set above.
        assertEquals(
            listOf(15, true, "Net"),
            listOf("interval", "wifiStatus", "carrierOperatorName").map(settings::get)
        )
    }

    @Test
    fun queuesNothingWithoutUser() {
        preferences.clear().commit()
        logger.logSettings()
        assertEquals(0, dao.getUnsentCount())
    }

    @Test
    fun secondCallCountsFirstAndMissingLocationGivesEpoch() {
        // The second call sees the first row, and with no stored last location the capture time is
        // 0.
        logger.logSettings()
        val counts = listOf("unsentCount", "locationLastCapturedOn").map(logAndReadMetadata()::get)
        assertEquals(listOf(1, 0), counts)
    }

    @Test
    fun carrierNameFallsBackToSimAndSignalNeedsCoarseLocation() {
        // A blank network operator name is expected to fall back to the SIM operator name.
        telephony.setNetworkOperatorName(" ")
        telephony.setSimOperatorName("Sim")
        val signal = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()
        telephony.setAllCellInfo(
            listOf(CellInfoGsmBuilder.newBuilder().setCellSignalStrength(signal).build())
        )
        val settings = logAndReadSettings()
        assertEquals("Sim", settings.getString("carrierOperatorName"))
        // No signal strength is reported until coarse location is granted; after that, the cell's
        // rssi of -75 appears.
        assertFalse(settings.has("carrierSignalStrength"))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(-75, logAndReadSettings().getInt("carrierSignalStrength"))
    }

    @Test
    fun locationModeFollowsProvidersAndSwitch() {
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        // Pairs of enabled providers and expected mode: passive must be on for battery saving or
        // sensors only, and a lone GPS or network provider counts as off.
        for ((enabled, mode) in listOf(
            listOf(GPS_PROVIDER, NETWORK_PROVIDER) to "HIGH_ACCURACY",
            listOf(NETWORK_PROVIDER, PASSIVE_PROVIDER) to "BATTERY_SAVING",
            listOf(GPS_PROVIDER, PASSIVE_PROVIDER) to "SENSORS_ONLY",
            listOf(GPS_PROVIDER) to "OFF",
            listOf(NETWORK_PROVIDER) to "OFF"
        )) {
            // Every provider is set in each round, so the previous round's state does not carry
            // over.
            for (provider in listOf(GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER)) {
                location.setProviderEnabled(provider, provider in enabled)
            }
            assertEquals("LOCATION_MODE_$mode", logAndReadMetadata().getString("locationMode"))
        }
        location.setProviderEnabled(NETWORK_PROVIDER, true)
        // Turning location off must give OFF even with the network provider enabled.
        location.setLocationEnabled(false)
        assertEquals("LOCATION_MODE_OFF", logAndReadMetadata().getString("locationMode"))
    }

    @Test
    fun mobileDataOffWhenGlobalSettingIsZero() {
        // A mobile_data global value of 0 must read as mobile data off.
        Settings.Global.putInt(context.contentResolver, "mobile_data", 0)
        assertFalse(logAndReadMetadata().getBoolean("mobileData"))
    }
}
