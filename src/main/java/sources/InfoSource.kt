/*
 * Loads and returns one possibly null value on demand.
 */
package sources

fun interface InfoSource {
    fun load(): Any?
}
