package sh.locus.lotr.sdk.db

/** A queued update, kept in the SDK's database until it is synced. */
data class AsyncUpdate(
    val type: Int,
    val syncKey: String,
    val dataOrNull: String?,
    val metadata: String?
)
