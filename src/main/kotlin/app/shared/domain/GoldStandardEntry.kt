/*
 * Serializable versioned gold-standard entry for an artifact class under a policy, with status and
 * trace id. approvedBy, approvedAt and supersededBy default to null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GoldStandardEntry(
    val goldStandardId: String,
    val version: Int,
    val artifactClass: String,
    val displayName: String,
    val status: GoldStandardStatus,
    val policyId: String,
    val createdAt: Instant,
    val traceId: String,
    val approvedBy: String? = null,
    val approvedAt: Instant? = null,
    val supersededBy: String? = null,
)
