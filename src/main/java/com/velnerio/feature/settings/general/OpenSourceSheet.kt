/*
 * Shows the bundled license for the Pretendard font in a bottom sheet. The license text is read
 * from a raw resource off the main thread, and six skeleton lines stand in for it until the read
 * finishes. If the read fails or yields blank text, the built-in summary is shown instead. A close
 * button dismisses the sheet.
 */
package com.velnerio.feature.settings.general

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.feature.settings.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shown when the bundled license text cannot be read or is blank.
private const val OFL_1_1_SUMMARY =
    "Copyright (c) 2021, Dana Example (https://fonts.example/pretendard), with Reserved Font Name 'Pretendard'.\n\nThis Font Software is licensed under the SIL Open Font License, Version 1.1. The license is available with a FAQ at https://openfontlicense.org"

@Composable
fun OpenSourceSheet(onDismiss: () -> Unit) {
  val context = LocalContext.current
  val resources = context.resources
  // Starts as null, which the scroll box below treats as loading. Keying on resources restarts the
  // read if the resources object changes.
  val licenseState =
      produceState<String?>(initialValue = null, resources) {
        value =
            withContext(Dispatchers.IO) {
              // runCatching turns a failed read into null through getOrNull. A null or blank
              // result then falls through to OFL_1_1_SUMMARY, so once the producer runs the value
              // is never null. For example, a thrown read error or a reflowed result of only
              // spaces both show the summary.
              runCatching {
                    // use closes the reader even when readText throws.
                    resources.openRawResource(R.raw.pretendard_ofl).bufferedReader().use { it.readText() }
                  }
                  .map(LicenseText::reflow)
                  .getOrNull()
            }
                ?.takeIf { it.isNotBlank() }
                ?: OFL_1_1_SUMMARY
      }

  FlexBottomSheet(
      onDismissRequest = onDismiss,
      title = "오픈소스 라이선스",
      subtitle = "앱의 모든 글자에 쓰인 글꼴이에요. 아래 라이선스에 따라 앱에 포함돼 있어요.",
  ) {
    Column(
        modifier =
            Modifier.padding(
                horizontal = FlexSheetDefaults.horizontalPadding,
            )
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Pretendard",
            style = MaterialTheme.typography.titleMedium,
            color = FlexColors.grey900,
        )
        Spacer(Modifier.width(8.dp))
        FlexBadge("SIL OFL 1.1")
      }
      Spacer(Modifier.height(12.dp))
      // The height cap of 380dp plus verticalScroll keeps long license text inside a fixed box.
      // Padding comes after the scroll, so it scrolls along with the text.
      Column(
          modifier =
              Modifier.fillMaxWidth()
                  .heightIn(max = 380.dp)
                  .background(FlexColors.grey50, FlexShapeTokens.innerTile)
                  .verticalScroll(rememberScrollState())
                  .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        val text = licenseState.value
        if (text == null) {
          // The placeholder rows are shown only while the value is still null.
          repeat(6) { SkeletonBlock(height = 14.dp) }
        } else {
          // Lets the user select and copy the license text.
          SelectionContainer {
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey700,
            )
          }
        }
      }
      Spacer(Modifier.height(20.dp))
      FlexPrimaryButton(
          text = "닫기",
          onClick = { this@FlexBottomSheet.hideThen(onDismiss) },
          modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}
