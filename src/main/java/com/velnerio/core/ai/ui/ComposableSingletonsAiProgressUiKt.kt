/*
 * Holds composable lambdas as fields of a singleton object. The headline lambda needs an
 * AnimatedContentScope receiver, so it can only be invoked inside that scope, and it gets the
 * current AiAnalysisStep as its parameter. The other two lambdas take no input and draw fixed
 * sample states: the analysis progress view, and two provider badges side by side.
 */
package com.velnerio.core.ai.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState
import com.velnerio.core.ui.theme.FlexColors

object ComposableSingletonsAiProgressUiKt {

  /**
   * Draws the headline of whichever step it is handed, full width and centred, so each content
   * change shows the new step's text.
   */
  internal val stepHeadline: @Composable AnimatedContentScope.(AiAnalysisStep) -> Unit =
      @Composable
      { current: AiAnalysisStep ->
    Text(
    text = current.headline,
    modifier = Modifier.fillMaxWidth().semantics(
    properties = fun SemanticsPropertyReceiver.() {
    // A polite live region makes accessibility services read the new headline when the step
    // changes, without cutting off speech already in progress.
    liveRegion = LiveRegionMode.Polite
    },
    ),
    style = MaterialTheme.typography.headlineMedium,
    color = FlexColors.grey900,
    textAlign = TextAlign.Companion.Center,
    )
  }

  internal val analysisProgressPreview: @Composable () -> Unit = @Composable
      {
    Column(Modifier.background(FlexColors.white).padding(24.dp)) {
      // Fixes the view at the Reading step for CLAUDE after 14 seconds, with four sample labels to
      // show in the preview list.
      AiAnalysisProgress(
    step = AiAnalysisStep.Reading,
    provider = AiProvider.CLAUDE,
    elapsedSeconds = 14L,
    previewLabels = listOf<String>("이름", "연락처", "가입경로", "금액"),
    )
    }
  }

  internal val providerBadgesPreview: @Composable () -> Unit = @Composable
      {
    Row(
    modifier = Modifier.padding(20.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Companion.Top,
    ) {
        // This call passes only the provider enum, while the next call passes a full
        // ProviderState, so the two badge overloads can be compared.
        AiProviderBadge(AiProvider.CLAUDE)
        // A logged-in OPENAI state with a masked key hint, a model name and credit marked
        // EXHAUSTED, so the badge shows its credit-problem look.
        AiProviderBadge(
        ProviderState(
        provider = AiProvider.OPENAI,
        loggedIn = true,
        keyHint = "sk-…abcd",
        model = "gpt-6-astra",
        credit = CreditStatus.EXHAUSTED,
        creditCheckedAt = 0L,
        )
        )
    }
  }
}
