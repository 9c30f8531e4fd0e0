/*
 * Wraps a renderer so that its canonicalJson can be passed anywhere a function from JSON element
 * to text is expected.
 */
package app.host.artifact

import kotlinx.serialization.json.JsonElement

internal class AssessmentMaturityReportRendererCanonicalJson(private val renderer: AssessmentMaturityReportRenderer) : ((JsonElement) -> String) {
    override fun invoke(element: JsonElement): String {
        return renderer.canonicalJson(element)
    }
}
