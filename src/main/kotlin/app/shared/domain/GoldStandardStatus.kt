/*
 * Gold-standard states: draft, approved and superseded.
 */
package app.shared.domain

enum class GoldStandardStatus {
    DRAFT,
    APPROVED,
    SUPERSEDED,
}
