package app.host.persistence

import java.sql.Connection
import java.sql.DriverManager

/**
 * The host's SQLite database at [path] (by default the `HOST_DATABASE_PATH`
 * setting). The schema is applied when it is opened. Inside [transaction] the
 * repository calls on this thread share one connection and commit or roll
 * back together; outside it each call opens its own connection.
 */
class Database(
    private val path: String = System.getenv("HOST_DATABASE_PATH") ?: "host.db",
) {
    /**
     * The connection of the transaction open on this thread, or null when none is open.
     */
    private val current = ThreadLocal<Connection?>()

    init {
        val schema = checkNotNull(Database::class.java.getResource("/host-schema.sql")) { "host-schema.sql missing" }
            .readText()
        // Each semicolon-separated schema statement runs on its own, so no single statement may
        // contain a semicolon.
        withConnection { c ->
            c.createStatement().use { st ->
                schema.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.executeUpdate(it) }
            }
        }
    }

    fun <T> withConnection(block: (Connection) -> T): T {
        // Inside a transaction, reuse its connection and leave it open for the commit.
        current.get()?.let { return block(it) }
        return open().use(block)
    }

    fun <T> transaction(block: () -> T): T {
        // A nested call joins the outer transaction, and only the outermost one commits or rolls
        // back.
        if (current.get() != null) return block()
        return open().use { c ->
            c.autoCommit = false
            current.set(c)
            try {
                block().also { c.commit() }
            } catch (e: Throwable) {
                c.rollback()
                throw e
            } finally {
                // Cleared even on failure, so later calls on this thread open their own
                // connection.
                current.remove()
            }
        }
    }

    private fun open(): Connection = DriverManager.getConnection("jdbc:sqlite:$path")
}
