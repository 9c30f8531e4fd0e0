/*
 * HTTP verbs the coordinator forwards; each constant's name becomes the request method.
 */
package app.host.account

enum class AssessmentPortalProxyMethod {
    GET,
    POST,
}
