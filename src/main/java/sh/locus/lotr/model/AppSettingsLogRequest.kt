/*
 * Collects one snapshot's values through chainable setters that each return the same instance via
 * apply. The fields are private with no getters, so Gson reads them by reflection and their names
 * become the JSON keys.
 */
package sh.locus.lotr.model

import java.util.Date

/** One settings snapshot, serialized by JsonParser into an AsyncUpdate's metadata. */
class AppSettingsLogRequest {
    private var createdOn: Date? = null
    private var appVersion: Int? = null
    private var locationMode: String? = null
    private var mobileData: Boolean? = null
    private var unsentCount: Int? = null
    private var locationLastCapturedOn: Date? = null
    /**
     * Holds text that is itself JSON, so readers parse it a second time.
     */
    private var settings: String? = null

    fun createdOn(value: Date) = apply { createdOn = value }

    fun appVersion(value: Int) = apply { appVersion = value }

    fun locationMode(value: String) = apply { locationMode = value }

    fun mobileData(value: Boolean) = apply { mobileData = value }

    fun unsentCount(value: Int) = apply { unsentCount = value }

    fun locationLastCapturedOn(value: Date) = apply { locationLastCapturedOn = value }

    fun settings(value: String) = apply { settings = value }
}
