/*
 * Holds skeleton content that shows one placeholder row for each entry in TableLabels, passing
 * along the labels themselves.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable
import com.velnerio.core.scan.AnalysisResultSkeleton

// 骨架屏占位(显式填充行).
internal val analysisSkeletonContent: @Composable () -> Unit = @Composable {
      AnalysisResultSkeleton(labels = TableLabels, rows = TableLabels.size)
    }
