/*
 * Renders design-time previews of a loading overlay, a delete-confirmation dialog and three
 * bottom-sheet bodies, each with fixed sample values and empty callbacks so nothing reacts to
 * taps. The overlay and dialog previews wrap their content in FlexTheme themselves. The sheet
 * previews instead place their bodies inside SheetFrame.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexTheme

/**
 * LoadingOverlay — 배경 화면 위에 진행률 0.42 로 표시.
 */
@Preview(
    name = "LoadingOverlay",
    showBackground = true,
    backgroundColor = 0xFFF6F7F9,
)
@Composable
private fun LoadingOverlayPreview() {
    FlexTheme {
        // Box draws its children in declaration order, so the Surface is painted first and the
        // overlay after it lands on top, covering the whole preview area.
        Box(modifier = Modifier.fillMaxSize()) {
            // 배경에 깔리는 가짜 화면
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                content = {},
            )
            LoadingOverlay(
                visible = true,
                label = "글자를 인식하고 있어요",
                progress = 0.42f,
            )
        }
    }
}

/**
 * ConfirmDialogPreview — 삭제 확인 다이얼로그.
 * 카드 본문(ConfirmDialogContent)을 스크림 배경 위에 직접 호출한다.
 */
@Preview(
    name = "ConfirmDialog",
    showBackground = true,
    backgroundColor = 0xFFF6F7F9,
)
@Composable
private fun ConfirmDialogPreview() {
    FlexTheme {
        // The background modifier comes before padding, so the scrim also fills the 24.dp margin
        // around the card rather than only the area behind it.
        Box(modifier = Modifier.background(FlexColors.scrim).padding(24.dp)) {
            ConfirmDialogContent(
                title = "이 기록을 삭제할까요?",
                body = "스캔 이미지도 함께 지워지고 되돌릴 수 없어요.",
                confirmLabel = "삭제",
                onConfirm = {},
                onDismiss = {},
                dismissLabel = "취소",
                destructive = true,
                icon = Icons.Rounded.DeleteOutline,
            )
        }
    }
}

/**
 * PhoneEditSheetPreview — 전화번호 입력 시트 본문.
 */
@Preview(name = "AddSheetPlaceholder", showBackground = true)
@Composable
private fun PhoneEditSheetPreview() {
    SheetFrame {
        // Named and positional arguments are mixed here, so each unnamed value (true, the nulls, 1
        // and the trailing lambda) binds by its position. Reordering the EditTextSheetBody
        // parameters would silently move these values into different parameters.
        EditTextSheetBody(
            value = "010-1234-5678",
            keyboardType = KeyboardType.Phone,
            true,
            VisualTransformation.None,
            null,
            null,
            placeholder = "010-0000-0000",
            null,
            1,
            KeyboardCapitalization.None,
            confirmLabel = "확인",
            null,
            null,
            {},
        )
    }
}

/**
 * ChoiceSheetChecklistPreview — 결제 수단 체크리스트 시트 본문.
 */
@Preview(name = "ChoiceSheetChecklist", showBackground = true)
@Composable
private fun ChoiceSheetChecklistPreview() {
    SheetFrame {
        // The label lambda returns each string unchanged, and the selected set holds one item,
        // which matches single-choice mode (multiple = false).
        val items = listOf("카드", "현금", "이체", "기타")
        val selected = setOf("카드")
        ChoiceSheetBody(
            items = items,
            selected = selected,
            label = { it },
            null,
            multiple = false,
            style = ChoiceSheetStyle.Checklist,
            confirmLabel = "확인",
            onConfirm = {},
        )
    }
}

@Preview(name = "PreviewRouteChoice", showBackground = true)
@Composable
private fun PreviewRouteChoicePreview() {
    SheetFrame {
        // entries lists every PreviewRoute constant in declaration order. Two of them start
        // selected, which is only meaningful because multiple is true.
        val items = PreviewRoute.entries
        val selected = setOf(PreviewRoute.New, PreviewRoute.Internet)
        ChoiceSheetBody(
            items = items,
            selected = selected,
            label = { it.label },
            null,
            multiple = true,
            style = ChoiceSheetStyle.Checklist,
            confirmLabel = "확인",
            onConfirm = {},
        )
    }
}
