/*
 * Shows the contract review content in one of two layouts. One is a table layout that gets the
 * mode tabs as its top slot, with the header above either the value table or the reading content.
 * The other is a single scrolling column of mode tabs, a header card and one scan card per
 * contract field. Each scan card shows the field's photo region and a tappable value row that
 * calls onEditField, plus a status line that can call onConfirmField. rememberContractReviewMode
 * keeps the chosen mode name across recreation, loads the stored mode once on IO, and writes the
 * store on every change.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.ExtractedFieldCard
import com.velnerio.core.ui.components.FieldStatus
import com.velnerio.core.ui.components.FieldStatusLine
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.core.ui.components.ReviewModeTabs
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.ContractDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Used both as the press-feedback shape and as the background shape, so the pressed area and the
 * grey fill have the same corners.
 */
private val ValueShape = RoundedCornerShape(14.dp)

/**
 * 계약서 3모드 콘텐츠의 **단일 진입점**. 모드 분기·스크롤 전략은 이 컴포저블 안에만 존재하고,
 * 카드 컬럼은 항상 단일 스크롤이다.
 *
 * - TABLE 또는 [reading] : ScanAndTableLayout 에 모드 탭 행과 표 콘텐츠를 넘긴다.
 * - 그 밖의 모드         : 모드 탭 + 헤더 카드 + 필드별 스캔 카드의 단일 스크롤 컬럼.
 *
 * @param reading true 면 모드와 무관하게 표 레이아웃을 쓰고, 값 표 대신 [readingContent] 를 보인다.
 * @param header 상단 헤더. 표 모드에서도 보인다.
 */
@Composable
fun ContractReviewBody(
    mode: ReviewMode,
    onModeChange: (ReviewMode) -> Unit,
    imagePath: String,
    imageAvailable: Boolean,
    onOpenViewer: () -> Unit,
    innerPadding: PaddingValues,
    draft: ContractDraft,
    needsCheck: Set<ContractField>,
    hints: Map<ContractField, String>,
    regions: Map<ContractField, NormRect>,
    enabled: Boolean,
    onEditField: (ContractField) -> Unit,
    onConfirmField: (ContractField) -> Unit,
    onRegionChange: (ContractField, NormRect) -> Unit,
    notices: @Composable ColumnScope.() -> Unit,
    header: @Composable ColumnScope.() -> Unit,
    reading: Boolean = false,
    readingContent: @Composable ColumnScope.() -> Unit = {},
) {
    // 모드 탭 행과 안내 — 두 레이아웃이 같은 람다를 쓴다.
    val modeTabs: @Composable ColumnScope.() -> Unit = {
        ReviewModeTabs(
            mode = mode,
            onModeChange = onModeChange,
            modifier = Modifier.fillMaxWidth(),
        )
        notices()
    }
    // The header is emitted first in both branches, so it stays visible in table mode. When
    // reading is true, only the value table is swapped out for readingContent.
    val tableContent: @Composable ColumnScope.() -> Unit = {
        if (reading) {
            header()
            readingContent()
        } else {
            header()
            ContractValueTable(
                draft = draft,
                onEditField = onEditField,
                needsCheck = needsCheck,
                hints = hints,
                enabled = enabled,
                onConfirmField = onConfirmField,
            )
        }
    }
    // reading overrides mode. For example, with a non-TABLE mode and reading = true, this branch
    // still runs and the table layout shows readingContent instead of ContractValueTable.
    if (mode == ReviewMode.TABLE || reading) {
        ScanAndTableLayout(
            imagePath = imagePath,
            imageAvailable = imageAvailable,
            onOpenViewer = onOpenViewer,
            innerPadding = innerPadding,
            top = modeTabs,
            content = tableContent,
        )
    } else {
        // 카드 컬럼은 항상 단일 스크롤이다.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The outer column owns the single vertical scroll and the insets. This inner column
            // limits the width, adds the gutters and puts cardGap between the tabs, the header
            // card and each field card.
            Column(
                modifier = Modifier
                    .contentMaxWidth()
                    .padding(
                        start = FlexV3.screenGutter,
                        top = 8.dp,
                        end = FlexV3.screenGutter,
                        bottom = 32.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                // Here the tabs and notices are the first items of the scrolling column, so they
                // scroll together with the cards.
                modeTabs()
                // 헤더 카드(top 8 / bottom 12).
                FlexCard(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
                ) {
                    header()
                }
                // Cards follow the declaration order of ContractField.entries, one per entry. When
                // the image is unavailable, the path is passed as an empty string, which makes the
                // card's regionEditable false.
                ContractField.entries.forEach { field ->
                    ContractFieldCard(
                        field = field,
                        draft = draft,
                        imagePath = if (imageAvailable) imagePath else "",
                        region = regions[field],
                        status = ContractFieldStatus.of(field, needsCheck, hints),
                        enabled = enabled,
                        onEdit = { onEditField(field) },
                        onConfirm = { onConfirmField(field) },
                        onRegionChange = { onRegionChange(field, it) },
                    )
                }
            }
        }
    }
}

/**
 * 필드 하나의 스캔 카드: 사진 내 값 영역과 현재 값 행. 값 행을 누르면 수정으로 들어가고,
 * 상태가 보통이 아니면 아래에 상태 줄을 보인다.
 */
@Composable
private fun ContractFieldCard(
    field: ContractField,
    draft: ContractDraft,
    imagePath: String,
    region: NormRect?,
    status: FieldStatus,
    enabled: Boolean,
    onEdit: () -> Unit,
    onConfirm: () -> Unit,
    onRegionChange: (NormRect) -> Unit,
) {
    // The region can be edited only while the body is enabled and a non-blank image path exists.
    // An unavailable image arrives here as "" and so disables region editing.
    ExtractedFieldCard(
        field.label,
        fieldIcon(field),
        imagePath,
        region,
        onRegionChange,
        regionEditable = enabled && imagePath.isNotBlank(),
    ) {
        // Blank text counts as missing. For example, a value of "  " becomes null and the
        // placeholder text is shown instead.
        val value = ContractFieldText.value(draft, field)?.takeIf { it.isNotBlank() }
        // Declared var because the placeholder branch below replaces it with a normal-weight copy.
        var style = ContractFieldText.style(field)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .flexClickable(
                    onClick = onEdit,
                    enabled = enabled,
                    shape = ValueShape,
                    pressedScale = 0.98f,
                    onClickLabel = "${field.label} 수정",
                )
                .background(FlexColors.grey50, ValueShape)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // PaymentLines is used only when there is at least one display amount. With an empty
            // list, PAYMENT_METHODS falls through to the plain text path like any other field.
            if (field == ContractField.PAYMENT_METHODS && draft.displayPaymentAmounts.isNotEmpty()) {
                PaymentLines(draft, Modifier.weight(1f))
            } else {
                // 값이 없으면 안내 문구를 보통 굵기·흐린 색으로 보인다.
                val text = value ?: if (field == ContractField.NOTES) "없음" else "입력해 주세요"
                // This branch also changes style as a side effect. It has to run before Text reads
                // style, otherwise the placeholder would keep the field's bold weight.
                val color = if (value == null) {
                    style = style.copy(fontWeight = FontWeight.Normal)
                    FlexColors.grey400
                } else {
                    FlexColors.grey900
                }
                // Multiline fields have no line limit. Every other field is cut at three lines
                // with an ellipsis.
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (ContractFieldText.multiline(field)) Int.MAX_VALUE else 3,
                    style = style,
                )
            }
            // The pencil is shown only while editing is possible. It has no content description
            // because the row's onClickLabel already names the edit action.
            if (enabled) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = FlexIcons.pencil,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = FlexColors.grey400,
                )
            }
        }
        // No status line is shown for Normal. The confirm callback is passed only when enabled;
        // when disabled it is null.
        if (status != FieldStatus.Normal) {
            FieldStatusLine(
                status,
                Modifier.padding(top = 10.dp),
                if (enabled) onConfirm else null,
            )
        }
    }
}

/** 필드별 식별 아이콘. */
private fun fieldIcon(field: ContractField): ImageVector = when (field) {
    // The when has no else branch, so a new ContractField entry will not compile until it is given
    // an icon here.
    ContractField.NAME -> Icons.Rounded.Person
    ContractField.PHONE -> Icons.Rounded.Call
    ContractField.JOIN_ROUTES -> Icons.Rounded.Campaign
    ContractField.PAYMENT_METHODS -> Icons.Rounded.CreditCard
    ContractField.AMOUNT -> Icons.Rounded.Payments
    ContractField.CONTRACT_DATE -> Icons.Rounded.Event
    ContractField.NOTES -> Icons.Rounded.EditNote
}

/**
 * 검토 모드 상태. 모드 이름은 rememberSaveable 로 보존하고, 아직 없으면 저장된 모드를 IO 에서
 * 읽어 온다. 모드를 바꾸면 저장도 한다.
 */
@Composable
fun rememberContractReviewMode(): ContractReviewModeState {
    // The application context outlives activity recreation, so prefs, keyed on it, is built once
    // rather than on every configuration change.
    val context = LocalContext.current.applicationContext
    val prefs = remember(context) { ContractReviewPrefs(context) }
    // null means the mode has not been loaded yet. Because the value is saveable, a restored
    // screen keeps its name and the load below is skipped.
    var name by rememberSaveable { mutableStateOf<String?>(null) }
    // Runs once per prefs instance. It reads the stored mode off the main thread and keeps only
    // its name, and only if nothing set a name in the meantime.
    LaunchedEffect(prefs) {
        if (name == null) {
            name = withContext(Dispatchers.IO) { prefs.load() }.name
        }
    }
    // The same state object is returned on every recomposition. Its getter reads the current name
    // on each call, so it reflects later changes. The setter stores the new name first and then
    // calls prefs.save with the mode on the caller's thread. For example, choosing TABLE sets name
    // to "TABLE" and saves TABLE.
    return remember(prefs) {
        ContractReviewModeState(
            { ReviewMode.fromName(name) },
            { mode ->
                name = mode.name
                prefs.save(mode)
            },
        )
    }
}
