/*
 * Outcome of a release decision: released or denied.
 */
package app.shared.domain

enum class ReleaseDecision {
    RELEASED,
    RELEASE_DENIED,
}
