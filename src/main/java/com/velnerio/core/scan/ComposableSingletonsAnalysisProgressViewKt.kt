/*
 * Holds one shared composable lambda that draws AnalysisResultSkeleton with default arguments.
 */
package com.velnerio.core.scan

import androidx.compose.runtime.Composable

internal object ComposableSingletons_AnalysisProgressViewKt {
    internal val resultSkeleton: @Composable () -> Unit =
        {
            AnalysisResultSkeleton()}
}
