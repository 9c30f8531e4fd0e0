/*
 * Decodes report data from a JSON tree and encodes it to a canonical string. Encoding first builds
 * a JSON tree and then rewrites it, so property declaration order never affects the output.
 */
package app.shared.contracts.report

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Canonical JSON of report data: keys sorted, no whitespace, absent nulls left out.
object AssessmentReportDataContract {
    /**
     * Also lets a missing nullable field decode as null instead of failing.
     */
    private val json = Json { explicitNulls = false }

    fun decode(element: JsonElement): AssessmentReportData =
        json.decodeFromJsonElement(AssessmentReportData.serializer(), element)

    fun encode(data: AssessmentReportData): String =
        encodeElement(json.encodeToJsonElement(AssessmentReportData.serializer(), data))

    /**
     * Works recursively: object entries are sorted by key and the keys re-quoted with escaping,
     * arrays keep their order, and primitives print as JSON literals. For example,
     * {"b":1,"a":[2,1]} becomes {"a":[2,1],"b":1}.
     */
    fun encodeElement(element: JsonElement): String =
        when (element) {
            is JsonObject ->
                element.entries.sortedBy { it.key }
                    .joinToString(prefix = "{", postfix = "}", separator = ",") { "${JsonPrimitive(it.key)}:${encodeElement(it.value)}" }
            is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { encodeElement(it) }
            else -> element.toString()
        }
}
