package com.briteto.babylog

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Compose keeps one UI dispatcher per thread, made with the choreographer of the test that first
 * used it; Robolectric gives each test a new one, so a later test's frames would wait on the old one.
 * Each screen test makes its own.
 */
internal fun freshComposeUiThread() {
    (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    ShadowChoreographer.reset()
    (Choreographer::class.java.getDeclaredField("sThreadInstance").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
}

/** The Compose root in [view]'s tree. */
internal fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

internal fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** The node itself when it can be clicked, else its nearest clickable ancestor. */
internal fun SemanticsNode.clickTarget(): SemanticsNode {
    var target: SemanticsNode? = this
    while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
    return target!!
}
