/*
 * Renders the design-system components as IDE previews: each private composable shows one group of
 * components with fixed sample data and no-op callbacks. Most previews wrap their content in
 * PreviewSurface or FlexTheme. The sheet-style previews go through SheetFrame, which stacks a
 * header and the caller's content on a shaped white panel over a scrim. A few previews keep local
 * remembered state so that interactive preview mode can exercise selection and dismissal. The last
 * preview builds a window size class from the current configuration and provides it around the
 * list-detail shell.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexScreenPreviews
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexTheme

/**
 * Shared frame for sheet previews, so that every sheet gets the same theme, scrim, panel shape and
 * header without repeating the layout.
 */
@Composable
private fun SheetFrame(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    FlexTheme {
        // The 40dp top padding is inside the scrim background, so a strip of scrim stays visible
        // above the panel, as if the sheet covered part of a screen.
        Box(Modifier.background(FlexColors.scrim).padding(top = 40.dp), contentAlignment = Alignment.TopStart) {
            // The background with the bottomSheet shape comes before the padding, so the white
            // fill also covers the 28dp top and 24dp bottom inset.
            Column(Modifier.fillMaxWidth().background(FlexColors.white, FlexShapeTokens.bottomSheet).padding(top = 28.dp, bottom = 24.dp)) {
                // The header is placed before content(), so the title always sits above the
                // caller's rows; a null subtitle is passed through unchanged.
                SheetHeader(title = title, subtitle = subtitle)
                content()
            }
        }
    }
}


@FlexPreviews
@Composable
private fun TopBarPreview() = FlexTheme {
    Column {
        FlexTopAppBar(title = "수거 요청")
        FlexTopAppBar(title = "Show edge-to-edge", actions = {
            FlexTopAppBarAction(Icons.Filled.MoreVert, "메뉴") {}
        })
    }
}

@FlexPreviews
@Composable
private fun ButtonsPreview() = PreviewSurface(background = FlexColors.white) {
    FlexPrimaryButton("수거 요청하기", onClick = {})
    FlexSecondaryButton("임시 저장", onClick = {})
    FlexTertiaryButton("건너뛰기", onClick = {})
    // Both buttons pass fullWidth = false and the Small size, so they can share a row with 12dp
    // between them.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        FlexPrimaryButton("작게", onClick = {}, fullWidth = false, size = FlexButtonSize.Small)
        FlexSecondaryButton("작게", onClick = {}, fullWidth = false, size = FlexButtonSize.Small)
    }
    // Shows the loading state next to the plain variants above it.
    FlexPrimaryButton("로딩 중", loading = true, onClick = {})
    FlexDestructiveButton("요청 취소", onClick = {})
    FlexTertiaryButton("비활성", onClick = {}, enabled = false)
}

@FlexPreviews
@Composable
private fun CardsPreview() = PreviewSurface {
    FlexAddressCard(title = "집 주변", address = "서울 예시구 예시로 1", caption = "앞집 가로등 쪽에 두면 돼요.", isDefault = true, actions = { FlexTextAction("수정", {}); FlexTextAction("삭제", {}) })
    FlexInfoCard(title = "요금은 선결제에요", caption = "고객은 예상 요금을 먼저 내요.", tone = FlexCardTone.Ambient, leadingIcon = FlexIcons.EstimatedPrice, actionLabel = "자세히 보기", onAction = {})
    FlexTappableCard(Modifier.fillMaxWidth(), onClick = {}) { Text("탭 가능한 카드") }
}

@FlexPreviews
@Composable
private fun ListPreview() = PreviewSurface {
    FlexListRow("김철수", caption = "지금 처리 가능", status = { FlexStatusChip("대기 중", FlexChipTone.Warning) }, actions = { FlexTextAction("보기", {}) }, onClick = {})
    // The chip tone is passed as status, so this row takes the same Warning tone as the chip in
    // the list row above.
    RequestRow(
        requestNumber = "REQ-20260627-0001",
        status = FlexChipTone.Warning,
        title = "안방 장롱 과제거 · 조수석",
        branchName = "수원센터",
        at = "2026-06-27 09:20",
        amount = "35,000원",
        onClick = {},
    )
    ProfileRow(name = "김철수", rating = 4.8, distance = "1.2km", lastSeenAt = "2026-06-27 09:18", isActive = true, onClick = {})
}

@FlexPreviews
@Composable
private fun KeyValueTablePreview() = PreviewSurface {
    // The rows appear in list order and only the last row is emphasized; the sample amounts add
    // up, 35,000 + 20,000 + 85,000 = 140,000, so the total row matches the three rows above it.
    FlexKeyValueTable(
        title = "예상 요금 (추정)",
        rows = listOf(
            KeyValueRow("할증 운임", KeyValueValue.Text("35,000원")),
            KeyValueRow("예상 인건비", KeyValueValue.Text("20,000원")),
            KeyValueRow("차액정산금", KeyValueValue.Text("85,000원")),
            KeyValueRow("합계", KeyValueValue.Text("140,000원"), emphasized = true),
        ),
        footnote = "실제 요금은 기사님 출발 후 확정돼요.",
    )
}

@FlexPreviews
@Composable
private fun FieldsPreview() = PreviewSurface(background = FlexColors.white) {
    FlexTextField(value = "홍길동", onValueChange = {}, label = "이름")
    // The error flag and the supporting text are set together, so the preview shows the field's
    // error look with its message.
    FlexTextField(value = "abc", onValueChange = {}, label = "휴대폰", isError = true, supportingText = { VelneRioText("휴대폰 번호는 010으로 시작해야 해요", error = true) })
    FlexPinBadge()
}

@FlexPreviews
@Composable
private fun ChipsAndTabsPreview() = PreviewSurface(background = FlexColors.white) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FlexStatusChip("대기 중", FlexChipTone.Warning); FlexStatusChip("닫힘", FlexChipTone.Neutral) }
    // Holds the selected tab index; it starts at 0, the first of the four labels.
    var selected by remember { mutableStateOf(0) }
    // onSelected writes the tapped index back into the state, so the highlighted tab changes only
    // through that state.
    FlexTabs(tabs = listOf("요청", "견적", "배정", "수거 기록"), selectedIndex = selected, onSelected = { selected = it })
}

@FlexPreviews
@Composable
private fun BannersPreview() = PreviewSurface(background = FlexColors.white) {
    // Removing the banner is driven by this flag: the close action sets it to false, and the next
    // recomposition skips the banner.
    var visible by remember { mutableStateOf(true) }
    if (visible) FlexMatchingBanner("요청이 접수되었어요", actions = { FlexTextAction("닫기", { visible = false }) })
    FlexInlineNotice("수거 주소가 아직 저장되지 않았어요", title = "임시저장 상태", actions = { FlexTextAction("이어서 작성", {}) })
}

@FlexPreviews
@Composable
private fun EmptyStatePreview() = PreviewSurface(background = FlexColors.white) {
    FlexListEmptyState(title = "받은 견적이 없어요", caption = "요청을 보내면 곧 견적이 도착해요", illustration = FlexEmptyStateIllustrationTokens.Empty, actions = { FlexPrimaryButton("요청 만들기", {}, fullWidth = false) })
}

@FlexPreviews
@Composable
private fun FeedbackPreview() = PreviewSurface(background = FlexColors.white) {
    FlexRefreshIndicator()
    FlexUndoBar("요청을 삭제했어요", actions = { FlexTextAction("실행 취소", {}) })
}

@FlexPreviews
@Composable
private fun LoadingOverlayPreview() = FlexTheme {
    Box(Modifier.background(FlexColors.white)) { FlexLoadingOverlay(true) }
}

@FlexPreviews
@Composable
private fun LoadingOverlayProgressPreview() = FlexTheme {
    // progress is a lambda that always returns 0.42f, and the description text "42% 완료" is written
    // separately, so the two must be changed together to stay consistent.
    Box(Modifier.background(FlexColors.white)) { FlexLoadingOverlay(visible = true, type = FlexLoadingType.Progress, message = "이미지를 업로드하고 있어요...", progress = { 0.42f }, description = "42% 완료") }
}

@FlexPreviews
@Composable
private fun ConfirmDialogPreview() = FlexTheme {
    Box(Modifier.background(FlexColors.white)) {
        // The arguments are positional up to onConfirm, so reordering the dialog's parameters
        // would shift these values without a compile error when the types still match.
        FlexConfirmDialog(true, {}, "요청을 취소할까요?", "진행 중 요청은 수수료가 부과될 수 있어요.", onConfirm = {}, destructive = true)
    }
}

@FlexPreviews
@Composable
private fun EditTextSheetPreview() = SheetFrame("연락처 수정") {
    FlexTextField("홍길동", {}, label = "이름")
    FlexTextField("abc", {}, label = "휴대폰", isError = true, supportingText = { VelneRioText("010 형식으로 입력해 주세요", true) })
    FlexPrimaryButton("저장", {})
}

@FlexPreviews
@Composable
private fun ChoiceSheetPreview() = SheetFrame("결제방식", "하나를 골라 주세요") {
    // Only this row is marked selected; the next row shows a chevron instead, so both row modes
    // appear in one sheet.
    FlexListRow("선결제 전환", caption = "기사님 배정 전 결제해요", selected = true, onClick = {})
    FlexListRow("후결제", caption = "차액정산금은 작업 완료 후 결제해요", showChevron = true, onClick = {})
    FlexPrimaryButton("선택 완료", {})
}

@FlexPreviews
@Composable
private fun MultiChoiceSheetPreview() = SheetFrame("가입경로", "여러 개를 고를 수 있어요") {
    // The trailing icon is a platform drawable from android.R, so this preview needs no app
    // resource.
    FlexCheckboxRow("친구 추천", true, {}, trailingIcon = android.R.drawable.btn_star_big_on)
    FlexCheckboxRow("SNS", false, {})
    FlexCheckboxRow("카페", true, {})
    FlexPrimaryButton("선택 완료", {})
}

@Composable
private fun DatePickerSheetPreview() = SheetFrame("계약일") {
    FlexReorderHandle()
    FlexIconButton(FlexIcons.Edit, "달력 열기", {})
    FlexIconButton(FlexIcons.Settings, "월 전환", {})
    FlexPrimaryButton("선택 완료", {})
}

@Composable
private fun NarrowScreenLabelsPreview() = PreviewSurface {
    FlexTextField("홍길동", {}, modifier = Modifier.widthIn(max = 214.dp), label = "휴대폰")
    Text("이번 주 수거 1건", maxLines = 1, overflow = TextOverflow.Ellipsis, style = FlexTheme.typography.body.medium)
    FlexPrimaryButton("수거 요청하기", {}, modifier = Modifier.width(264.dp))
}

@FlexPreviews
@Composable
private fun BottomActionBarPreview() = FlexTheme {
    // fillMaxSize together with BottomCenter alignment pins the bar to the bottom edge of the grey
    // preview area.
    Box(Modifier.fillMaxSize().background(FlexColors.grey100), contentAlignment = Alignment.BottomCenter) {
        FlexBottomActionBar(primaryLabel = "결제하기", onPrimary = {}, secondaryLabel = "이전", onSecondary = {}, summaryText = "예상 요금 (추정): 14,000원")
    }
}

@FlexScreenPreviews
@Composable
private fun AdaptiveListDetailPreview() = FlexTheme {
    // screenWidthDp and screenHeightDp are Int values in dp; a 411 by 891 configuration, for
    // example, gives DpSize(411.dp, 891.dp).
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Provides the computed size class to everything inside this block, so the shell gets a value
    // derived from the preview device's dimensions.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalWindowSizeClass provides calculateWindowSizeClass(DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp))
    ) {
        // The master pane shows one selected row and the detail pane shows a single headline text;
        // detailVisibleOnCompact is set to true.
        FlexListDetailShell(
            title = "수거 요청",
            master = { FlexListRow("김철수", caption = "지금 처리 가능", selected = true, onClick = {}) },
            detail = { Text("작업 상세 내용", style = FlexTheme.typography.headline.medium) },
            detailVisibleOnCompact = true,
        )
    }
}
