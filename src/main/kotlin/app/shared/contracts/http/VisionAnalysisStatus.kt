/*
 * Vision analysis states of an attachment; each is written in JSON as its constant name.
 */
package app.shared.contracts.http

enum class VisionAnalysisStatus {
    NONE,
    PENDING,
    COMPLETED,
    FAILED,
}
