/*
 * Renders design-system components inside Compose previews. PreviewSurface wraps each sample in
 * FlexTheme, a colored Surface and a padded Column whose children sit 12 dp apart. The preview
 * functions in FlexComponentPreviews fill that column with search fields, text fields, tabs, chip
 * groups and banners. Interactive samples keep their values in remember-backed state created
 * inside the content lambda, so edits and taps recompose the preview. Samples given fixed values
 * and no-op callbacks stay frozen in one state, such as empty or error.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexTheme

/**
 * The content lambda becomes the Column's own content, so callers get ColumnScope and the 12 dp
 * spacing without adding their own layout; background defaults to FlexColors.grey100.
 */
@Composable
internal fun PreviewSurface(
    background: Color = FlexColors.grey100,
    content: @Composable ColumnScope.() -> Unit,
) {
    FlexTheme {
        Surface(color = background) {
            Column(
                modifier = Modifier.padding(FlexDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                content = content
            )
        }
    }
}

object FlexComponentPreviews {

    @Preview
    @Composable
    private fun SearchFieldsPreview() {
        PreviewSurface {
            // Both values are plain strings: amount keeps its comma grouping as typed text rather
            // than as a number.
            var search by remember { mutableStateOf("김치") }
            var amount by remember { mutableStateOf("110,000") }
            FlexSearchField(
                query = search,
                onQueryChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "품목명 또는 금액으로 검색"
            )
            // A fixed empty query with a no-op callback means typing never changes this field, so
            // it always samples the empty case.
            FlexSearchField(
                query = "",
                onQueryChange = {},
                modifier = Modifier.fillMaxWidth(),
                placeholder = "이름, 전화번호로 찾기"
            )
            FlexTextField(
                value = amount,
                onValueChange = { amount = it },
                modifier = Modifier.fillMaxWidth(),
                label = "금액",
                leadingIcon = Icons.Rounded.Payments,
                suffix = "원",
                keyboardType = KeyboardType.Number
            )
            // A malformed value paired with isError and supportingText samples the error state;
            // the no-op callback keeps that value from ever being edited away.
            FlexTextField(
                value = "2026-13-40",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                label = "날짜",
                leadingIcon = Icons.Rounded.CalendarMonth,
                isError = true,
                supportingText = "날짜 형식을 확인해 주세요"
            )
            // singleLine = false with minLines = 3 samples a multi-line memo, and
            // ImeAction.Default is passed instead of a next or done action.
            FlexTextField(
                value = "",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                label = "특이사항",
                placeholder = "메모를 남겨 주세요",
                imeAction = ImeAction.Default,
                singleLine = false,
                minLines = 3
            )
        }
    }

    @Preview
    @Composable
    private fun TabsAndChipsPreview() {
        PreviewSurface {
            // Index 0 selects the first option on first composition.
            var selectedTab by remember { mutableIntStateOf(0) }
            var selectedRoutes by remember {
                mutableStateOf(setOf(PreviewRoute.New, PreviewRoute.Internet))
            }
            var selectedSizes by remember { mutableStateOf(setOf("보통")) }
            // onSelect writes the tapped index back into selectedTab, which recomposes
            // SegmentedTabs with the new selection.
            SegmentedTabs(
                options = listOf("회원 12", "계약 18"),
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it }
            )
            SectionCaption(text = "가입경로")
            SelectableChipGroup(
                options = PreviewRoute.entries,
                selected = selectedRoutes,
                onToggle = { route ->
                    selectedRoutes = if (route in selectedRoutes) {
                        selectedRoutes - route
                    } else {
                        selectedRoutes + route
                    }
                },
                label = { it.label }
            )
            SectionCaption(text = "손 크기")
            // Because the toggle always replaces the set with setOf(it), tapping the already
            // chosen option leaves it selected rather than clearing the selection.
            SelectableChipGroup(
                options = listOf("작은 편", "보통", "큰 편"),
                selected = selectedSizes,
                // Only one size can be chosen at a time.
                onToggle = { selectedSizes = setOf(it) },
                label = { it },
                multiSelect = false
            )
        }
    }

    @Preview
    @Composable
    private fun BannersPreview() {
        PreviewSurface {
            // The banners vary the optional parameters: a title with no tone, Success and Warning
            // tones with text only, then an Error tone with a title and an action whose onAction
            // does nothing.
            InfoBanner(
                text = "API 키는 이 휴대폰에만 암호화해서 저장돼요.",
                title = "안심하세요"
            )
            InfoBanner(text = "저장했어요.", tone = BannerTone.Success)
            InfoBanner(
                text = "AI가 읽지 못한 항목이 있어요. 확인 필요 표시를 눌러 수정해 주세요.",
                tone = BannerTone.Warning
            )
            InfoBanner(
                text = "크레딧이 부족해요. 충전하거나 다른 AI를 선택해 주세요.",
                tone = BannerTone.Error,
                title = "AI 크레딧이 부족해요",
                actionText = "AI 계정",
                onAction = {}
            )
        }
    }
}
