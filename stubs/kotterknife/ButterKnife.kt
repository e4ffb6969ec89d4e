// Stand-in for the kotterknife view binder, which no package registry serves: Activity.bindView
// finds the view on first read.
package kotterknife

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = object : ReadOnlyProperty<Activity, V> {
    private var view: V? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): V {
        // Missing views throw NullPointerException; kotterknife throws IllegalStateException.
        return view ?: thisRef.findViewById<V>(id)!!.also { view = it }
    }
}
