/*
 * Who gave artifact feedback: a reviewer or a client.
 */
package app.shared.domain

enum class ArtifactFeedbackSource {
    REVIEWER,
    CLIENT,
}
