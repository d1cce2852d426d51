/*
 * Collects every Compose view root as it is created by chaining onto the static ViewRootForTest
 * creation callback, and holds each one only weakly so it can still be garbage-collected. install
 * must run before roots appear, because roots created earlier are never seen. live then returns
 * the roots that survive.
 */
package com.velnerio.feature.assistant.screen

import androidx.compose.ui.platform.ViewRootForTest
import java.lang.ref.WeakReference

/**
 * Fängt alle Compose-View-Roots ab und hält sie **schwach**.
 */
object ComposeRootRegistry {

    /**
     * Guarded by its own lock, which is separate from the object lock that guards installed.
     */
    private val roots = mutableListOf<WeakReference<ViewRootForTest>>()
    private var installed = false

    /** Idempotent. Ruft einen bereits gesetzten Callback weiterhin auf,
     *  statt ihn zu überschreiben. */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        // Keeping the previous callback and invoking it first leaves any other listener working.
        val previous = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { root ->
            previous?.invoke(root)
            add(root)
        }
    }

    val isInstalled: Boolean get() = synchronized(this) { installed }

    /** Also called by the overlay for the root it is composed in, which may predate [install]. */
    internal fun add(root: ViewRootForTest) {
        synchronized(roots) {
            // Pruning cleared references on every add keeps dead entries from piling up.
            roots.removeAll { it.get() == null }
            if (roots.none { it.get() === root }) roots.add(WeakReference(root))
        }
    }

    /** Alle noch lebenden (noch nicht GC'ten) Roots. */
    internal fun live(): List<ViewRootForTest> =
        synchronized(roots) {
            roots.removeAll { it.get() == null }
            roots.mapNotNull { it.get() }
        }
}
