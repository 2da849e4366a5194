/*
 * Supplies a value on demand through get.
 */
package inject

fun interface Provider {
    fun get(): Any?
}
