/*
 * Process-wide map from name to AppInstance, filled by the AppInstance constructor.
 */
package plugins

import core.AppInstance

object AppRegistry {
    val instances = HashMap<String, AppInstance>()
}
