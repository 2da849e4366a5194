/*
 * Type with a constructor only: it takes a target, an integer kind and a payload but keeps none of
 * them.
 */
package observers

class ObserverAdapter(target: Any?, kind: Int, payload: Any?)
