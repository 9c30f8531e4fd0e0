/*
 * Status, body text and Content-Type of a forwarded response; Content-Type is null when absent.
 */
package app.host.module.auth

data class HttpResponseResult(
    val status: Int,
    val body: String,
    val contentType: String?,
)
