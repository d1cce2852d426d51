package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.assistant.ownerOnly
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme

/**
 * 확인 시트 — `FlexBottomSheet` 위에 FlexConfirmSheetContent 를 얹는다.
 *   - 확인형(파괴): destructive = true 이면 빨간 CTA
 *   - 확인형(일반): destructive = false 이면 파란 CTA
 *
 * @param onConfirm Primary CTA. 시트를 닫은 뒤 호출된다.
 * @param onDismiss 보조(취소) CTA. 시트를 닫은 뒤 호출된다.
 * @param destructive true = 빨간 CTA.
 * @param icon3d 선택. 제목 위 아이콘.
 * @param ownerOnly Primary CTA 에 운영자 전용 게이트를 적용한다. 기본값은 [destructive].
 */
@Composable
fun FlexConfirmSheet(
    title: String,
    message: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String = "취소",
    destructive: Boolean = false,
    icon3d: Int? = null,
    ownerOnly: Boolean = destructive,
) {
    // The sheet itself receives onDismiss unwrapped, while both buttons route their callbacks
    // through hideThen.
    FlexBottomSheet(onDismissRequest = onDismiss, modifier = modifier) {
        FlexConfirmSheetContent(
            title = title,
            message = message,
            confirmText = confirmText,
            dismissText = dismissText,
            destructive = destructive,
            icon3d = icon3d,
            // 시트를 닫은 후에 콜백을 실행한다.
            onConfirm = { hideThen(onConfirm) },
            onDismiss = { hideThen(onDismiss) },
            ownerOnly = ownerOnly,
        )
    }
}

/**
 * BottomSheet 위에 얹는 확인 콘텐츠(선택 아이콘 + 타이포 + CTA 2버튼).
 *   - 제목: headlineMedium grey900, 최대 3줄
 *   - 본문: bodyLarge grey600(있을 때만)
 *   - CTA 2버튼: primary(파괴 시 red500) full-width → secondary full-width. gap 8
 *   - 여백: 좌우 FlexSheetDefaults.horizontalPadding, 위 8, 아래 16
 */
@Composable
fun FlexConfirmSheetContent(
    title: String,
    message: String?,
    confirmText: String,
    dismissText: String,
    destructive: Boolean,
    icon3d: Int?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    ownerOnly: Boolean = destructive,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = FlexSheetDefaults.horizontalPadding)
            .padding(top = 8.dp, bottom = 16.dp),
    ) {
        // 제목 위 아이콘(선택).
        if (icon3d != null) {
            // The icon and its 16dp spacer appear only together, so a sheet without an icon starts
            // with the title at the 8dp top padding.
            Icon3D(
                image = icon3d,
                size = 64.dp,
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // Titles longer than three lines are clipped. The heading semantics mark the title as a
        // heading for accessibility services.
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = FlexColors.grey900,
            maxLines = 3,
            modifier = Modifier.semantics { heading() },
        )
        // A blank message is treated like null, so both the body text and its 8dp spacer are
        // skipped and the title sits directly above the 28dp gap.
        if (!message.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = FlexColors.grey600,
            )
        }
        Spacer(modifier = Modifier.height(28.dp))

        // CTA 2버튼 — primary full-width 위(파괴 시 red500), secondary full-width 아래. gap 8.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the confirm button gets the ownerOnly gate. The cancel button has none, so a
            // user blocked from confirming can still back out.
            FlexPrimaryButton(
                text = confirmText,
                onClick = onConfirm,
                // ownerOnly 이면 운영자 전용으로 제한한다.
                modifier = Modifier.fillMaxWidth().ownerOnly(ownerOnly),
                containerColor = if (destructive) FlexColors.red500 else FlexColors.blue500,
            )
            FlexSecondaryButton(
                text = dismissText,
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@FlexPreviews
@Composable
private fun FlexConfirmSheetPreview() {
    FlexTheme {
        // Uses all defaults: destructive is false, so the CTA is blue500 and ownerOnly is false.
        // There is no icon and no message.
        FlexConfirmSheet(
            title = "사진 촬영",
            message = null,
            confirmText = "촬영",
            onConfirm = {},
            onDismiss = {},
        )
    }
}
