package flipboard.json

import com.google.gson.Gson

/** JSON in and out of the app's models. */
object JsonSerializer {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
