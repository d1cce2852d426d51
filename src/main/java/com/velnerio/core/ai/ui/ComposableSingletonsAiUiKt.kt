/*
 * Renders sample states of the AI status banner and the AI error dialog for previews. It builds
 * inputs with previewState and previewProvider, or constructs AiError values directly. Every
 * callback and action handler is an empty lambda, so tapping inside these samples does nothing.
 */
package com.velnerio.core.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus

object ComposableSingletonsAiUiKt {

  internal val statusBannersPreview: @Composable () -> Unit = @Composable
      {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both providers get false as the second argument, and active is null, so no provider is
        // selected.
        AiStatusBanner(previewState(
                previewProvider(AiProvider.CLAUDE, false),
                previewProvider(AiProvider.OPENAI, false),
                active = null,
            ), {})
        // The active provider, CLAUDE, is the one flagged EXHAUSTED, while OPENAI is not.
        AiStatusBanner(previewState(
                previewProvider(AiProvider.CLAUDE, true, CreditStatus.EXHAUSTED),
                previewProvider(AiProvider.OPENAI, true),
                active = AiProvider.CLAUDE,
            ), {})
        // The reverse of the previous case: CLAUDE stays active, and the other provider, OPENAI,
        // carries the EXHAUSTED flag.
        AiStatusBanner(previewState(
                previewProvider(AiProvider.CLAUDE, true),
                previewProvider(AiProvider.OPENAI, true, CreditStatus.EXHAUSTED),
                active = AiProvider.CLAUDE,
            ), {})
    }
  }

  internal val creditErrorDialogPreview: @Composable () -> Unit = @Composable
      {
    Box(Modifier.padding(20.dp)) {
      // A credit error tied to CLAUDE, carrying a detail string written like a provider's error
      // message.
      val error: AiError.InsufficientCredit = AiError.InsufficientCredit(
      provider = AiProvider.CLAUDE,
      detail = "Your credit balance is too low",
      )
      val switchAction: ActionSpec = ActionSpec(label = "GPT로 다시 분석", icon = Icons.Rounded.SwapHoriz, onClick = {})
      val accountAction: ActionSpec = ActionSpec(label = "AI 계정 열기", icon = Icons.Rounded.ManageAccounts, onClick = {})
      // Actions appear in list order, switch before account. OPENAI is passed as the third
      // argument, which matches the switch action's label.
      AiErrorDialogContent(error, listOf(switchAction, accountAction), AiProvider.OPENAI, {})
    }
  }

  internal val networkErrorDialogPreview: @Composable () -> Unit = @Composable
      {
    Box(Modifier.padding(20.dp)) {
      // The provider is null, so this error names no provider.
      val error: AiError.Network = AiError.Network(provider = null)
      val retryAction: ActionSpec = ActionSpec(label = "다시 시도", icon = Icons.Rounded.Refresh, onClick = {})
      // This sample has a single retry action and null in the provider argument that the credit
      // sample filled with OPENAI.
      AiErrorDialogContent(error, listOf(retryAction), null, {})
    }
  }
}
