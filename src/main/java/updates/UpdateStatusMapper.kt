/*
 * Reads the arguments of an update call and builds the status map that every update reply
 * carries: state, downloadedBytes, totalBytes and errorText.
 */
package updates

object UpdateStatusMapper {
    // A missing or null argument reads as an empty string.
    fun getString(key: String, args: Map<*, *>?): String = args?.get(key)?.toString().orEmpty()

    // Dart ints arrive as Integer or Long; a missing or unreadable argument reads as 0.
    fun getLong(key: String, args: Map<*, *>?): Long = when (val value = args?.get(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }

    fun statusOf(
        state: String,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
        errorText: String = ""
    ): Map<String, Any> = mapOf(
        "state" to state,
        "downloadedBytes" to downloadedBytes,
        "totalBytes" to totalBytes,
        "errorText" to errorText
    )
}
