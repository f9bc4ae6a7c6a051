/*
 * Collects every view of a class under a root, depth first; a matching view's own children are not
 * searched.
 */
package io.parking.core.ui

import android.view.View
import android.view.ViewGroup

/** Every view of [type] in the tree under [root], in layout order. */
fun <T : View> viewsOf(type: Class<T>, root: View): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { viewsOf(type, root.getChildAt(it)) }
    else -> listOf()
}
