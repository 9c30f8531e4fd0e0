/*
 * Holds a generated report artifact's id, integrity digest and size in bytes.
 */
package app.host.artifact

data class GeneratedAssessmentReportArtifact(val artifactId: String, val integrityDigest: String, val sizeBytes: Long)
