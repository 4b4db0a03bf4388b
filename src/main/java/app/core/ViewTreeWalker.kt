/*
 * Lazily yields this view first, then, for a ViewGroup, everything ChildWalker yields over it.
 */
package app.core

import android.view.View
import android.view.ViewGroup

internal fun View.viewTreeWalker(): Sequence<View> =
    sequence {
        yield(this@viewTreeWalker)
        if (this@viewTreeWalker is ViewGroup) yieldAll(ChildWalker(this@viewTreeWalker))
    }
