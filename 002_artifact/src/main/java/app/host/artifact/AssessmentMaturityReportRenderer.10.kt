package app.host.artifact

import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Closing helpers of the renderer: canonical JSON entry encoding, answer
// display mapping, label capitalisation, digest creation and two small
// value types.
class AssessmentMaturityReportRenderer {
    private companion object {
        val json = Json {
            ignoreUnknownKeys = false
            explicitNulls = true
        }

        private fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun labelToken(token: String): String =
            token.replaceFirstChar { it.titlecase(Locale.ROOT) }

    }

    private fun canonicalJsonEntry(entry: Map.Entry<String, JsonElement>): String =
            json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(entry.key)) +
                ":" +
                canonicalJson(entry.value)

    private fun answerDisplayItem(it: JsonElement): String =
                        answerDisplay(it)

    private data class MatrixPoint(
        val label: String,
        val x: Int,
        val y: Int,
    )

    private data class PageSpec(
        val id: String,
        val className: String = "",
        val headerEyebrow: String = "",
        val title: String = "",
        val subtitle: String = "",
        val content: String,
        val hasStandardHeader: Boolean = true,
    )
}
