/*
 * Clock function that returns System.currentTimeMillis on each call.
 */
package app.host.artifact

object SystemClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
