// Stand-in for the app's activity under its obfuscated library name, with its lifecycle.
package androidx.fragment.app

class E_2 {
    val lifecycle = Lifecycle()

    class Lifecycle {
        val observers = ArrayList<Any>()

        fun a(observer: Any) {
            observers.add(observer)
        }
    }
}
