/*
 * Marks the assistant overlay in the semantics tree with a Unit marker key, and walks Context
 * wrappers up to their Activity.
 */
package com.velnerio.feature.assistant.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.velnerio.core.ui.assistant.ownerOnlyKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Markiert das Assistant-Overlay im Semantics-Baum.
 */
val AssistantOverlayKey = SemanticsPropertyKey<Unit>("FlexAssistantOverlay") { a, _ -> a }

/**
 * When values merge, the key keeps the first value, which is Unit either way.
 */
fun SemanticsPropertyReceiver.assistantOverlay() {
    this[AssistantOverlayKey] = Unit
}

/** Sucht die Activity hinter einem (ggf. verpackten) Context. */
internal fun Context?.findActivity(): Activity? {
    var current = this
    while (current != null) {
        if (current is Activity) {
            return current
        }
        // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Compose [ScreenDriver]: reads and acts on the live composition through
 * its semantics tree.
 *
 * Every entry point hops to [AndroidUiDispatcher.Main]: the semantics tree is
 * only read and acted on from the thread that draws it.
 *
 * The driven root is the topmost visible composition whose window holds
 * focus, falling back to the topmost one above the activity window, then to
 * the last visible one. [capture] waits until the semantics fingerprint stays
 * unchanged over several frames and a minimum duration has passed; actions
 * run the semantics action on the resolved node and report its result.
 */
class ComposeScreenDriver(
    private val registry: ComposeRootRegistry = ComposeRootRegistry,
) : ScreenDriver {

    override suspend fun capture(minSettleMillis: Long): ScreenTree? =
        withContext(AndroidUiDispatcher.Main) {
            awaitSettled(minSettleMillis)
            // The root is resolved after settling, so it reflects the settled screen.
            topRoot()?.let(::readTree)
        }

    override suspend fun click(id: Int) = act(id) { node ->
        node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
    }

    override suspend fun scrollBy(id: Int, dy: Float) = act(id) { node ->
        node.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, dy) ?: false
    }

    override suspend fun scrollToIndex(id: Int, index: Int) = act(id) { node ->
        node.config.getOrNull(SemanticsActions.ScrollToIndex)?.action?.invoke(index.coerceAtLeast(0)) ?: false
    }

    override suspend fun setText(id: Int, text: String) = act(id) { node ->
        node.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) ?: false
    }

    override suspend fun back(): ScreenBackResult = withContext(AndroidUiDispatcher.Main) {
        val root = topRoot() ?: return@withContext ScreenBackResult.FAILED
        val view = root.view
        val activity = view.context.findActivity()
        // overActivity is true on the activity's own window, and also when there is no activity
        // host.
        val overActivity = activity == null || view.rootView == activity.window?.decorView
        var owner = view.findViewTreeOnBackPressedDispatcherOwner()
        // In a window above the activity, an owner that is the activity itself
        // belongs to the window below and is not used.
        if (owner != null && !overActivity && owner == activity) owner = null
        // The activity is used as a fallback owner only on its own window.
        if (owner == null && overActivity && activity is OnBackPressedDispatcherOwner) {
            owner = activity
        }
        try {
            if (owner != null) {
                val dispatcher = owner.onBackPressedDispatcher
                // The gate is open only for the synchronous dispatch. The finally closes it on the
                // NOTHING return and on exceptions too.
                ScreenBackGate.begin()
                try {
                    // On the activity window with no enabled callback, back would
                    // fall through to the default handling; report that instead.
                    if (overActivity && !dispatcher.hasEnabledCallbacks()) {
                        return@withContext ScreenBackResult.NOTHING
                    }
                    dispatcher.onBackPressed()
                } finally {
                    ScreenBackGate.end()
                }
            } else {
                // No dispatcher owner: send a raw BACK key press to the window.
                val rootView = view.rootView
                val now = SystemClock.uptimeMillis()
                // DOWN and UP share one timestamp with repeat 0. Whether the window handles them
                // is not checked.
                rootView.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
                rootView.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
            }
            // DONE means back was dispatched, not that anything consumed it.
            ScreenBackResult.DONE
        } catch (e: CancellationException) {
            // java.util.concurrent.CancellationException is itself a RuntimeException, so without
            // this rethrow the catch below would turn cancellation into FAILED.
            throw e
        } catch (e: RuntimeException) {
            Log.w(TAG, "Back failed", e)
            ScreenBackResult.FAILED
        }
    }

    override suspend fun <T> withOwnBack(block: suspend () -> T): T {
        withContext(AndroidUiDispatcher.Main) { ScreenBackGate.begin() }
        // end() runs once on every path: in the catch on failure, in also on success.
        return try {
            block()
        } catch (e: Throwable) {
            withContext(NonCancellable + AndroidUiDispatcher.Main) { ScreenBackGate.end() }
            throw e
        }.also {
            // The gate is closed on Main even if the caller is being cancelled.
            withContext(NonCancellable + AndroidUiDispatcher.Main) { ScreenBackGate.end() }
        }
    }

    /** Attached, visible and non-empty roots, in registration order. */
    private fun visibleRoots() = registry.live().filter { root ->
        root.view.let {
            // isShown also checks ancestors. The size check drops roots that are not laid out yet.
            it.isAttachedToWindow && it.windowVisibility == View.VISIBLE && it.isShown &&
                it.width > 0 && it.height > 0
        }
    }

    /**
     * The root the user sees: the last visible composition whose window holds
     * focus; without one, the last one above the activity window; otherwise
     * the last visible root.
     */
    private fun topRoot(): ViewRootForTest? {
        val roots = visibleRoots()
        // Last means most recently registered, since visibleRoots keeps registration order.
        return roots.lastOrNull { it.view.hasWindowFocus() }
            ?: roots.lastOrNull { !inActivityWindow(it.view) }
            ?: roots.lastOrNull()
    }

    /** @return whether the view sits in its activity's own window; true when
     *  there is no activity host. */
    private fun inActivityWindow(view: View): Boolean {
        // Hosts without an activity count as the activity window, so they report inOverlay = false
        // and lose the second preference in topRoot.
        val activity = view.context.findActivity() ?: return true
        return view.rootView == activity.window?.decorView
    }

    private fun readTree(root: ViewRootForTest): ScreenTree {
        val nodes = mutableListOf<ScreenNode>()
        walk(root.semanticsOwner.rootSemanticsNode, parentId = null) { node, parent ->
            nodes += node.toScreenNode(parent)
        }
        val view = root.view
        return ScreenTree(
            nodes = nodes,
            dialog = !inActivityWindow(view),
            width = view.width.toFloat(),
            height = view.height.toFloat(),
        )
    }

    /**
     * Depth-first walk of the semantics tree; nodes marked as assistant
     * overlay or hidden from accessibility are skipped with their whole subtree.
     */
    private fun walk(
        node: SemanticsNode,
        parentId: Int?,
        visit: (SemanticsNode, Int?) -> Unit,
    ) {
        val config = node.config
        // A skipped subtree is also absent from the fingerprint and from findNode.
        if (config.contains(AssistantOverlayKey) ||
            config.contains(SemanticsProperties.HideFromAccessibility)
        ) return
        visit(node, parentId)
        node.children.forEach { walk(it, node.id, visit) }
    }

    private fun SemanticsNode.toScreenNode(parentId: Int?): ScreenNode {
        val c = config
        val verticalScroll = c.getOrNull(SemanticsProperties.VerticalScrollAxisRange)

        // Only vertically scrollable nodes that also accept ScrollBy report a scroll position.
        val scrollable = verticalScroll != null &&
            c.contains(SemanticsActions.ScrollBy)
        return ScreenNode(
            id = id,
            parentId = parentId,
            texts = c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList(),
            descriptions = c.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList(),
            editableText = c.getOrNull(SemanticsProperties.EditableText)?.text,
            stateDescription = c.getOrNull(SemanticsProperties.StateDescription),
            clickLabel = c.getOrNull(SemanticsActions.OnClick)?.label,
            role = c.getOrNull(SemanticsProperties.Role)?.mapRole(),
            clickable = c.contains(SemanticsActions.OnClick),
            editable = c.contains(SemanticsActions.SetText),
            password = c.contains(SemanticsProperties.Password),
            sensitive = c.getOrNull(SemanticsProperties.IsSensitiveData) == true,
            heading = c.contains(SemanticsProperties.Heading),
            selected = c.getOrNull(SemanticsProperties.Selected),
            toggle = when (c.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> ScreenToggle.ON
                ToggleableState.Off -> ScreenToggle.OFF
                ToggleableState.Indeterminate -> ScreenToggle.INDETERMINATE
                null -> null
            },
            disabled = c.contains(SemanticsProperties.Disabled),
            bounds = positionInRoot.let {
                // These bounds are unclipped, unlike visibleBounds.
                val size = size
                ScreenRect(it.x, it.y, it.x + size.width, it.y + size.height)
            },
            visible = boundsInRoot.let {
                // A fully clipped node, with zero width or height, gets no visible bounds.
                if (it.right - it.left > 0f && it.bottom - it.top > 0f) {
                    ScreenRect(it.left, it.top, it.right, it.bottom)
                } else {
                    null
                }
            },
            vScroll = if (verticalScroll != null && scrollable) {
                // value and maxValue are read at capture time, not observed afterwards.
                ScreenScroll(verticalScroll.value(), verticalScroll.maxValue())
            } else {
                null
            },
            canScrollToIndex = c.contains(SemanticsActions.ScrollToIndex),
            itemCount = c.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount?.takeIf { it > 0 },
            ownerOnly = c.contains(ownerOnlyKey),
        )
    }

    private fun Role.mapRole(): ScreenRole = when (this) {
        Role.Button -> ScreenRole.BUTTON
        Role.Checkbox -> ScreenRole.CHECKBOX
        Role.Switch -> ScreenRole.SWITCH
        Role.RadioButton -> ScreenRole.RADIO_BUTTON
        Role.Tab -> ScreenRole.TAB
        Role.Image -> ScreenRole.IMAGE
        Role.DropdownList -> ScreenRole.DROPDOWN
        Role.ValuePicker -> ScreenRole.VALUE_PICKER
        Role.Carousel -> ScreenRole.CAROUSEL
        else -> ScreenRole.OTHER
    }

    /** Hop to Main, resolve, run the semantics action. False when there is no
     *  root, no such node, or the action fails. */
    private suspend fun act(id: Int, action: (SemanticsNode) -> Boolean): Boolean =
        withContext(AndroidUiDispatcher.Main) {
            val root = topRoot() ?: return@withContext false
            val node = findNode(root, id) ?: return@withContext false
            try {
                // The result is the semantics action's own Boolean.
                action(node)
            } catch (e: RuntimeException) {
                // A node can detach between resolve and invoke; never fatal.
                Log.w(TAG, "Semantics action on node $id failed", e)
                false
            }
        }

    private fun findNode(root: ViewRootForTest, id: Int): SemanticsNode? {
        var found: SemanticsNode? = null
        // The walk goes on after a match and keeps the first one. It skips the same nodes as
        // readTree, so only ids reported by capture can be acted on.
        walk(root.semanticsOwner.rootSemanticsNode, parentId = null) { node, _ ->
            if (found == null && node.id == id) found = node
        }
        return found
    }

    /**
     * Wait until the visible roots' fingerprint has stayed unchanged for
     * [STABLE_FRAMES] consecutive frames AND at least [minMillis] has passed,
     * giving up after [MAX_SETTLE_MILLIS]. Each frame wait is capped at
     * [FRAME_TIMEOUT_MILLIS].
     */
    private suspend fun awaitSettled(minMillis: Long) {
        val start = SystemClock.uptimeMillis()
        var previous = 0L
        var hasPrevious = false
        var stable = 0
        if (visibleRoots().isEmpty()) return // nothing to settle
        // withFrameNanos uses the frame clock carried by AndroidUiDispatcher.Main. This first wait
        // lets pending changes draw before the first reading.
        withTimeoutOrNull(FRAME_TIMEOUT_MILLIS) { withFrameNanos { } }
        while (true) {
            val fp = fingerprint()
            // The first reading always gives 0 because there is nothing to compare yet. With
            // STABLE_FRAMES = 3, readings A, A, A, A give 0, 1, 2, 3, so the screen is settled on
            // the fourth equal reading, three frames after the first.
            stable = if (hasPrevious && fp == previous) stable + 1 else 0
            val elapsed = SystemClock.uptimeMillis() - start
            if (elapsed >= minMillis && stable >= STABLE_FRAMES) return
            // This is checked after the settle test, so a minMillis above MAX_SETTLE_MILLIS is in
            // effect capped at 2 500 ms.
            if (elapsed >= MAX_SETTLE_MILLIS) return // animated content must not hang callers
            hasPrevious = true
            previous = fp
            // Roots can disappear mid-wait. Without any, no frame may come and every wait would
            // just time out.
            if (visibleRoots().isEmpty()) return
            withTimeoutOrNull(FRAME_TIMEOUT_MILLIS) { withFrameNanos { } }
        }
    }

    /**
     * Multiply-by-31 hash over the visible roots' identities, pending layout
     * state, and every walked node's id, bounds, Text and EditableText; any
     * node add/remove/move/text change alters it.
     */
    private fun fingerprint(): Long {
        // This is a fixed nonzero seed. Long overflow wraps silently, which is harmless because
        // only equality is compared.
        var h = 1125899906842597L
        visibleRoots().forEach { root ->
            h = h * 31 + System.identityHashCode(root)
            // A root with a pending layout must not look settled.
            if (root.hasPendingMeasureOrLayout) h = h * 31 + 7
            walk(root.semanticsOwner.rootSemanticsNode, parentId = null) { node, _ ->
                val b = node.boundsInRoot
                h = h * 31 + node.id
                // Bounds are truncated to Int, so sub-pixel motion such as 10.2 becoming 10.8
                // leaves the fingerprint unchanged.
                h = h * 31 + b.left.toInt()
                h = h * 31 + b.top.toInt()
                h = h * 31 + b.right.toInt()
                h = h * 31 + b.bottom.toInt()
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { h = h * 31 + it.text.hashCode() }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { h = h * 31 + it.text.hashCode() }
            }
        }
        return h
    }

    private companion object {
        const val TAG = "ScreenDriver"

        /** Consecutive unchanged fingerprints required before the screen counts as settled. */
        const val STABLE_FRAMES = 3

        /** Soft cap: an always-animating composition (spinner overlay) must
         *  not wedge every capture — the caller gets the screen "as is now". */
        const val MAX_SETTLE_MILLIS = 2_500L

        /** Upper bound on waiting for a single frame, so a root that draws no
         *  frame does not stall the settle loop. */
        const val FRAME_TIMEOUT_MILLIS = 100L
    }
}
