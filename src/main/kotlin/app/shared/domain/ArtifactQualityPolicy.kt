package app.shared.domain

data class ArtifactQualityPolicy(
    val policyId: String,
    val version: Int,
) {
    /** The aggregate score an artifact for [audience] must reach to be released. */
    fun thresholdFor(audience: ArtifactAudience): Int = when (audience) {
        // The threshold depends on audience alone, so policyId and version never change it.
        ArtifactAudience.INTERNAL -> 80
        ArtifactAudience.EXTERNAL -> 90
    }
}
