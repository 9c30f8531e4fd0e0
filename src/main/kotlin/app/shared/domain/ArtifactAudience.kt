/*
 * Artifact audience; the release threshold is 80 for internal and 90 for external.
 */
package app.shared.domain

enum class ArtifactAudience {
    INTERNAL,
    EXTERNAL,
}
