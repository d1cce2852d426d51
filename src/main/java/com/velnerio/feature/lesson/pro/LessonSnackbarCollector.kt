package com.velnerio.feature.lesson.pro

import androidx.compose.material3.SnackbarHostState
import com.velnerio.core.ui.components.showFlexSnackbar
import kotlinx.coroutines.flow.FlowCollector

/** Routes the ViewModel's one-shot messages to the snackbar, replacing any one already shown. */
private class LessonSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * Dismiss first, or the new message would wait until the current one times out.
     */
    override suspend fun emit(value: String) { snackbar.currentSnackbarData?.dismiss(); snackbar.showFlexSnackbar(value) }
}
