/*
 * Builds one Gson instance up front and reuses it for every toJson call. Only Date gets a custom
 * serializer; other types use Gson's reflective defaults, which leave out null fields.
 */
package sh.locus.lotr.sdk

import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

import java.util.Date

import javax.inject.Inject

/** Turns the SDK's objects into JSON. Dates go out as epoch milliseconds. */
class JsonParser @Inject constructor() {

    private val gson = GsonBuilder()
        .registerTypeAdapter(
            Date::class.java,
            JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) }
        )
        .create()

    fun toJson(value: Any): String = gson.toJson(value)
}
