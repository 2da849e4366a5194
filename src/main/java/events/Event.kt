/*
 * Empty event type handed to EventHandler callbacks.
 */
package events

class Event
