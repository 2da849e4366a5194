/*
 * Declares BackDispatcher, a class with no members that tests pass as a payload.
 */
package activity

class BackDispatcher
