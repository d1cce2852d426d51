/*
 * Holds Compose lambdas for the export options sheet: a Boolean-driven hint line and a preview
 * that runs ExportOptionsBody on local state. The preview keeps format, share mode and scan
 * inclusion in remembered state, and each callback writes back into it, so the body recomposes
 * with the new value.
 */
package com.velnerio.core.export

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors

internal object ExportOptionsSheetComposables {
    /**
     * Runs inside AnimatedContent, so targetState is the Boolean being shown: true gives the
     * send-via-apps text, false the pick-a-folder text.
     */
    val shareModeHint: @Composable AnimatedContentScope.(Boolean) -> Unit = { targetState ->
            Text(text = if (targetState) "카카오톡·메일·드라이브 등으로 바로 보내요" else "보관할 폴더를 직접 골라서 저장해요", modifier = Modifier.fillMaxWidth(), color = FlexColors.grey500, style = MaterialTheme.typography.bodySmall)
    }

    val optionsSheetPreview = @Composable {
            // Starts on XLSX with share mode off and scans included, and remember keeps these
            // values across recompositions.
            var format by remember { mutableStateOf(ExportFormat.XLSX) }
            var shareMode by remember { mutableStateOf(false) }
            var includeScans by remember { mutableStateOf(true) }

            Column(modifier = Modifier.background(FlexColors.white).padding(vertical = 24.dp)) {
                // Offers every ExportFormat entry, and extraContent places a fixed summary card
                // above the scan switch.
                ExportOptionsBody(formats = ExportFormat.entries, selected = format, onSelect = { format = it }, share = shareMode, onShareChange = { shareMode = it }, extraContent = { Column {
                            ExportSummaryCard(label = "내보낼 범위", title = "2026년 11월", detail = "12건 · 1,240,000원")
                            Spacer(Modifier.height(8.dp))
                            ExportSwitchRow(title = "스캔 이미지 포함", checked = includeScans, onCheckedChange = { includeScans = it }, description = "PDF 뒤에 스캔 원본을 한 장씩 붙여요")
                        }
                    }, onConfirm = {})
            }
    }
}
