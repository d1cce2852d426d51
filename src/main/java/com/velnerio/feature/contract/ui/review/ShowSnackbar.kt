/*
 * Suspending helper, callable only from a coroutine, that forwards a message to showFlexSnackbar.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.material3.SnackbarHostState

import com.velnerio.core.ui.components.showFlexSnackbar

internal suspend fun showSnackbar(state: SnackbarHostState, msg: String) { state.showFlexSnackbar(msg) }
