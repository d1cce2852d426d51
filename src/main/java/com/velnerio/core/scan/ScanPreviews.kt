/*
 * Builds design-time previews for four scan screens. Each is wrapped in FlexTheme and given fixed
 * sample values, with empty lambdas for every callback, so the previews show layout only and react
 * to no taps.
 */
package com.velnerio.core.scan

import androidx.compose.runtime.Composable
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexScreenPreviews
import com.velnerio.core.ui.theme.FlexTheme

@FlexPreviews
@Composable
private fun ScanIntroContentPreview() {
    FlexTheme {
        ScanIntroContent(
            selected = ScanSource.Gallery,
            maxItems = 20,
            onSelectedChange = {},
            onPickCamera = {},
            onPickFlatbed = {},
            onPickGallery = {},
            showFlatbed = true,
            onBack = {},
        )
    }
}

@FlexScreenPreviews
@Composable
private fun AnalysisProgressPreview() {
    FlexTheme {
        // Sample of a run three items into five, with no item named as being analyzed and the wait
        // hint hidden.
        AnalysisProgress(
            progress = 3,
            total = 5,
            analyzing = null,
            showWaitHint = false,
        )
    }
}

@FlexScreenPreviews
@Composable
private fun ScanProcessingPreview() {
    FlexTheme {
        ScanProcessingCard(phase = ScanProcessingPhase.Enhancing, reducedMotion = true)
    }
}

@FlexPreviews
@Composable
private fun ExtractedFieldCardPreview() {
    FlexTheme {
        ExtractedFieldCard(
            field = ExtractedField("이름", "홍길동"),
            aiLoading = false,
        )
    }
}
