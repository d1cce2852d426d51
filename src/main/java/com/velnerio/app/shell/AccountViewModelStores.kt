package com.velnerio.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Holds one account's `ViewModelStore` at a time, and clears it when another account takes
 * over or the account is released.
 */
class AccountViewModelStores : ViewModel() {

    private var store: ViewModelStore? = null
    private var userId: String? = null

    /** The store for [id]; a different account clears the previous store and gets a new one. */
    fun ownerFor(id: String): ViewModelStoreOwner {
        var current = store
        // The old store is cleared before being replaced, so the previous account's ViewModels are
        // cleared, not leaked.
        if (current == null || id != userId) {
            current?.clear()
            current = ViewModelStore()
            store = current
            userId = id
        }
        // Captured as a val so this owner keeps its store even after a later call installs another
        // account's.
        val owner: ViewModelStore = current
        return object : ViewModelStoreOwner {
            override val viewModelStore = owner
        }
    }

    /**
     * Clears [id]'s store, and only [id]'s; if the store already belongs to another account,
     * nothing happens.
     */
    fun release(id: String) {
        // A late release from a previous account must not clear the current account's store.
        if (id != userId) return
        store?.clear()
        store = null
        userId = null
    }

    override fun onCleared() {
        store?.clear()
        store = null
    }
}
