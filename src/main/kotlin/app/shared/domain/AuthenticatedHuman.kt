package app.shared.domain

/** The signed-in person a hosted request is made for. */
data class AuthenticatedHuman(
    val userId: String,
)
