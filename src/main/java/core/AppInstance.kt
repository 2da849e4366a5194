/*
 * A named instance registers itself in AppRegistry's shared map as it is constructed, replacing
 * any earlier instance with that name. delete removes the entry for its name. getInstance looks a
 * name up and throws IllegalStateException when no instance is registered.
 */
package core

import plugins.AppRegistry

class AppInstance(val name: String) {
    init {
        AppRegistry.instances[name] = this
    }

    fun delete() {
        AppRegistry.instances.remove(name)
    }

    companion object {
        fun getInstance(name: String) =
            AppRegistry.instances[name] ?: throw IllegalStateException("No app instance named $name")
    }
}
