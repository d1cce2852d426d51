package com.velnerio.feature.account.people

import android.content.ClipData
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.theme.FlexColors

/** 임시 비밀번호를 한 번 보여 주고 복사·확인 버튼을 제공하는 시트. */
@Composable
private fun TempPasswordSheet(name: String, password: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This only changes the button label and never turns back to false while the sheet stays in
    // composition.
    var copied by remember { mutableStateOf(false) }
    FlexBottomSheet(
        onDismiss = onDismiss,
        title = "임시 비밀번호예요",
        subtitle = "${name.ifBlank { "그 분" }} 님에게 직접 알려 주세요. 처음 로그인하면 새 비밀번호로 바꿔요.",
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = password,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlexColors.grey100, RoundedCornerShape(16.dp))
                    .padding(vertical = 24.dp),
                color = FlexColors.grey900,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                ),
            )
            Text(
                text = "이 창을 닫으면 다시 볼 수 없어요. 필요하면 새로 만들 수 있어요.",
                color = FlexColors.grey500,
                style = MaterialTheme.typography.bodySmall,
            )
            FlexSecondaryButton(
                text = if (copied) "복사했어요" else "복사하기",
                onClick = {
                    copyAsSensitive(context, password)
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
            FlexPrimaryButton(
                text = "확인",
                onClick = { hideThen(onDismiss) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** 임시 비밀번호를 클립보드에 민감 데이터로 표시해 복사한다. */
private fun copyAsSensitive(context: android.content.Context, text: String) {
    // Any clipboard failure is swallowed, so the copy button never crashes the sheet and gives no
    // error.
    runCatching {
        // This return leaves copyAsSensitive entirely, since the runCatching lambda is inline, and
        // nothing is copied.
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return
        val clip = ClipData.newPlainText("임시 비밀번호", text)
        // The flag must be set on the description before setPrimaryClip; the clip is handed over
        // as it stands at that call.
        clip.description.extras = PersistableBundle().apply {
            // Android 13 and later read this extra (the value of
            // ClipDescription.EXTRA_IS_SENSITIVE) to hide the copied text in clipboard previews;
            // older versions ignore it.
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        manager.setPrimaryClip(clip)
    }
}
