/*
 * Receives a reply as either a success result or an error code with an optional message.
 */
package channels

interface ReplyCallback {
    fun success(result: Any?)

    fun error(code: String, message: String?)
}
