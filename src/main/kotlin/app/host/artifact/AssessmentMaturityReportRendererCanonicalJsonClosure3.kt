package app.host.artifact

import kotlinx.serialization.json.JsonElement

internal class AssessmentMaturityReportRendererCanonicalJsonClosure3(private val renderer: AssessmentMaturityReportRenderer) : ((JsonElement) -> String) {
    override fun invoke(p1: JsonElement): String {
        return renderer.canonicalJson(p1)
    }
}
