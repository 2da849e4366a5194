/*
 * Process-wide mutable verbose flag, false until something sets it.
 */
package config

object CompressConfig {
    var verbose = false
}
