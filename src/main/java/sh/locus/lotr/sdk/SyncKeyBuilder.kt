/*
 * Joins client and user id with a slash: c and u give c/u.
 */
package sh.locus.lotr.sdk

object SyncKeyBuilder {

    /** One key for each client and user. */
    fun buildSyncKey(clientId: String, userId: String) = "$clientId/$userId"
}
