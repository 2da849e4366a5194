/*
 * Mutable box for one nullable value of any type.
 */
package common

class ValueHolder(var value: Any?)
