package app.shared.domain

/** The tenant a request acts for. */
data class TenantContext(
    val tenantId: String,
)
