/*
 * Holds a nullable value set and a list of providers that are waiting on it.
 */
package components

import inject.Provider

class DeferredSet(var values: MutableSet<Any?>?) {
    val pendingProviders = ArrayList<Provider>()
}
