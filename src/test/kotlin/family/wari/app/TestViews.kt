package family.wari.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every TextView (buttons included) under a view, in layout order. */
fun texts(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
