/*
 * Supplies fixed composable lambdas that render scan screens with sample Korean data: the intro in
 * a white padded column, the analysis progress view, a result skeleton, the processing view in its
 * Enhancing phase, and an extracted-field card. Two lambdas are reused by others: the skeleton
 * goes to the progress view and the amount text to the field card, so editing either one changes
 * both places.
 */
package com.velnerio.core.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

internal object `ComposableSingletons$ScanPreviewsKt` {
    /**
     * The intro receives false and an empty lambda positionally between ctaLabel and onStart, and
     * every callback here does nothing.
     */
    internal val `lambda$35689380`: @Composable () -> Unit =
        {
            Column(
                modifier             = Modifier
                    .background(FlexColors.white)
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                content    = {
                    ScanIntroContent(
                        title         = "계약서를 스캔할게요",
                        subtitle      = "입회신청서 한 장을 반듯하게 찍어 주세요",
                        tips          = ScanIntroDefaults.tips,
                        ctaLabel      = "스캔 시작",
                        false,
                        {},
                        onStart       = {},)},)}
    /**
     * Step index 1 and the elapsed text 12초 are fixed sample values, and the skeleton slot reuses
     * the seven-field skeleton lambda below.
     */
    internal val `lambda$813955621`: @Composable () -> Unit =
        {
            AnalysisProgressView(
                stepIndex  = 1,
                {},
                elapsedSec   = "12초",
                skeleton     = `lambda$1577785026`,)}
    internal val `lambda$1577785026`: @Composable () -> Unit =
        {
            AnalysisResultSkeleton(
                fields  = listOf(
                    "이름",
                    "연락처",
                    "가입경로",
                    "결제방식",
                    "금액",
                    "계약일",
                    "특이사항",))}
    /**
     * An empty string and null go in positionally, and only the phase is named.
     */
    internal val `lambda$530636414`: @Composable () -> Unit =
        {
            ScanProcessingView(
                "",
                null,
                phase   = ScanProcessingPhase.Enhancing,)
        }
    internal val `lambda$1446831589`: @Composable ColumnScope.() -> Unit =
        {
            Text(text = "110,000원", style = MaterialTheme.typography.titleMedium, color = FlexColors.grey900, modifier = Modifier.fillMaxWidth())}
    /**
     * The card gets an empty value and null positionally, ignores edits, and has 20dp padding and
     * a 확인 필요 badge; its content slot draws the 110,000원 text defined above.
     */
    internal val `lambda$_2060911740`: @Composable () -> Unit =
        {
                val p = 20.dp
            ExtractedFieldCard(
                label     = "금액",
                icon        = Icons.Rounded.Payments,
                value       = "",
                null,
                onValueChange   = {
                },
                modifier    = Modifier.padding(p),
                trailingBadge = "확인 필요",
                content  = `lambda$1446831589`,)}
}
