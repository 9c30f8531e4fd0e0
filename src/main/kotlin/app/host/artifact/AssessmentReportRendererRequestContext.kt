/*
 * Every field has a default, so an empty instance has no authorization, no principal and
 * staffRealm false.
 */
package app.host.artifact

import app.shared.domain.AuthenticatedHuman

data class AssessmentReportRendererRequestContext(
    val callerAuthorization: String? = null,
    val hostedPrincipal: AuthenticatedHuman? = null,
    val staffRealm: Boolean = false
)
