/*
 * Chat document formats; each is written in JSON as its constant name.
 */
package app.shared.contracts.http

enum class ChatDocumentFormat {
    MARKDOWN,
    TEXT,
}
