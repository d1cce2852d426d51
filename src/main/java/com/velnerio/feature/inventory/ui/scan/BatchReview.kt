/*
 * Renders the screens for a batch of scanned photos: a progress list while photos are read, a
 * review list that groups the extracted records under their source photo, and a bottom sheet that
 * moves chosen items to another category. All batch data comes in through ScanBatch, via its
 * images, entriesOf(image id) and savable entries. Every user action leaves through callbacks
 * (onCancel, BatchReviewActions, onMove), so none of these composables changes the batch itself.
 * statusText is shared by the progress row and the review group header, so both show the same
 * wording for a status. Only MoveItemsSheet keeps state of its own: the item selection and the
 * target category.
 */
package com.velnerio.feature.inventory.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.validate
import com.velnerio.feature.inventory.ui.common.CategoryPicker
import com.velnerio.feature.inventory.ui.common.RecordThumbnail
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.icon3d
import com.velnerio.feature.inventory.ui.common.weekdayTitle
import com.velnerio.feature.inventory.ui.list.CategoryTile

/** 사진별 분석 진행 화면 (사진마다 읽는 상태를 보여 준다) */
@Composable
fun BatchProgressView(batch: ScanBatch, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // Fraction of finished photos for the bar, for example 3 finished of 8 gives 0.375. The zero
    // check keeps an empty batch at 0 instead of dividing by zero.
    val progress = if (batch.total == 0) 0f else batch.finishedCount.toFloat() / batch.total
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp)
    ) {
        // The title and the bar share one item, so they scroll together as the list header.
        item(key = "title") {
            FlexPageTitle(
                title = batch.progressText,
                subtitle = "사진마다 날짜·카테고리별로 나눠 읽고 있어요. 두 장씩 동시에 읽어요.",
            )
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                color = FlexColors.blue500,
                trackColor = FlexColors.grey100
            )
        }
        // The "img-" prefix keeps these keys apart from the fixed "title" and "cancel" keys. The
        // record count is the number of entries already tied to this image id.
        items(batch.images, key = { "img-${it.id}" }) { image ->
            ImageStatusRow(image = image, records = batch.entriesOf(image.id).size)
        }
        // The stop button sits at the end of the list and only reports the tap through onCancel.
        item(key = "cancel") {
            Spacer(Modifier.height(16.dp))
            FlexSecondaryButton(
                text = "분석 멈추기",
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun ImageStatusRow(image: BatchImage, records: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail, then a text column weighted to take the leftover width, then a trailing
        // status indicator.
        RecordThumbnail(image.imagePath)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                image.label,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The second line comes from statusText and turns red only for FAILED, which matches
            // the red error icon below.
            Text(
                statusText(image, records),
                style = MaterialTheme.typography.bodyMedium,
                color = if (image.status == ImageStatus.FAILED) FlexColors.red500 else FlexColors.grey600,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(12.dp))
        // The status icons have no content description, so accessibility services get the status
        // only from the text above.
        when (image.status) {
            ImageStatus.ANALYZING -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.5.dp,
                color = FlexColors.blue500
            )
            ImageStatus.DONE -> Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = FlexColors.green500)
            ImageStatus.FAILED -> Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = FlexColors.red500)
            ImageStatus.WAITING -> Icon(Icons.Rounded.HourglassEmpty, contentDescription = null, tint = FlexColors.grey400)
            ImageStatus.SKIPPED -> Icon(Icons.Rounded.Close, contentDescription = null, tint = FlexColors.grey400)
        }
    }
}

/**
 * Under DONE, the checks run in order and the first match wins: an errorMessage, then manual, then
 * isScreen, then the plain count. For example, DONE with errorMessage "X" and 2 records gives "X ·
 * 기록 2건" even if manual is also set. A manual image shows no count. FAILED shows its own message,
 * or the fallback when the message is null.
 */
private fun statusText(image: BatchImage, records: Int): String = when (image.status) {
    ImageStatus.ANALYZING -> "AI가 읽는 중"
    ImageStatus.WAITING -> "기다리는 중"
    ImageStatus.SKIPPED -> "건너뛰었어요"
    ImageStatus.FAILED -> image.errorMessage ?: "읽지 못했어요"
    ImageStatus.DONE -> when {
        image.errorMessage != null -> "${image.errorMessage} · 기록 ${records}건"
        image.manual -> "직접 입력"
        image.isScreen -> "엑셀 화면 · 기록 ${records}건"
        else -> "기록 ${records}건"
    }
}

/** 사진별로 묶어 보여 주는 검수 목록 — 각 기록 줄에서 바로 고치거나 뺀다 */
@Composable
fun BatchReviewList(
    batch: ScanBatch,
    actions: BatchReviewActions,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    notices: @Composable ColumnScope.() -> Unit = {}
) {
    // Only savable entries feed the summary. A draft whose validated amount is null adds 0, so
    // amounts of 12000, null and 3000 total 15000.
    val entries = batch.savable
    val totalAmount = entries.sumOf { it.draft.validate().amount ?: 0L }
    // 건너뛴 사진은 "읽힌" 사실이 없으니 집계·화면 어디에도 나오지 않는다 (실패는 남는다)
    val readImageCount = batch.images.count { it.status != ImageStatus.SKIPPED }
    // Chips follow the declaration order of InventoryCategory.entries, and categories with zero
    // matching entries are dropped instead of showing "0".
    val categoryCounts = InventoryCategory.entries.mapNotNull { category ->
        val n = entries.count { it.draft.category == category }
        if (n > 0) category to n else null
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap)
    ) {
        item(key = "summary") {
            Column(Modifier.padding(horizontal = FlexV3.screenGutter)) {
                FlexCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                    // readImageCount also counts FAILED photos, so the headline can name photos
                    // that yielded no records.
                    Text(
                        text = if (entries.isEmpty()) "저장할 기록이 없어요"
                        else "사진 ${readImageCount}장에서 기록 ${entries.size}건을 찾았어요",
                        style = MaterialTheme.typography.headlineSmall,
                        color = FlexColors.grey900
                    )
                    Spacer(Modifier.height(4.dp))
                    // The total line is shown even when there are no entries, and then reads as a
                    // zero total.
                    Text(
                        text = "합계 ${KoreanFormat.won(totalAmount)} · 눌러서 고칠 수 있어요",
                        style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                        color = FlexColors.grey600
                    )
                    if (categoryCounts.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            categoryCounts.forEach { (category, categoryCount) ->
                                CategoryCountChip(category, categoryCount)
                            }
                        }
                    }
                }
                // The top padding of this column stays even when notices emits nothing, so the gap
                // under the card is always present.
                Column(modifier = Modifier.padding(top = FlexV3.cardGap), verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap)) {
                    notices()
                }
            }
        }
        // FAILED images still get a group here, so their retry, manual and skip buttons stay
        // reachable. Only SKIPPED images vanish.
        for (image in batch.images.filter { it.status != ImageStatus.SKIPPED }) {
            item(key = "image-${image.id}") {
                ImageGroup(image = image, entries = batch.entriesOf(image.id), actions = actions)
            }
        }
    }
}

@Composable
private fun CategoryCountChip(category: InventoryCategory, count: Int) {
    // The pill background is drawn before the padding, so the tinted shape includes the inner
    // spacing around the icon and label.
    Row(
        modifier = Modifier
            .background(category.colors.container, FlexShapeTokens.pill)
            .padding(start = 6.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon3D(category.icon3d, size = 18.dp)
        Spacer(Modifier.width(4.dp))
        Text(
            text = "${category.label} $count",
            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
            color = category.colors.content
        )
    }
}

@Composable
private fun ImageGroup(image: BatchImage, entries: List<BatchEntry>, actions: BatchReviewActions) {
    // The horizontal padding is applied after fillMaxWidth, which insets the card from the screen
    // edges instead of widening it.
    FlexCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FlexV3.screenGutter),
        contentPadding = PaddingValues(vertical = 10.dp)
    ) {
        // 기록 목록 맨 위의 "이 사진에서 읽힌 것" 줄 — 누르면 사진을 크게 연다
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .flexClickable(
                    onClick = { actions.onOpenImage(image) },
                    pressedScale = 0.98f,
                    onClickLabel = "사진 크게 보기",
                    shape = FlexShapeTokens.rowPress
                )
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RecordThumbnail(image.imagePath, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    image.label,
                    style = MaterialTheme.typography.titleSmall,
                    color = FlexColors.grey900,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Color priority: red for FAILED, then orange for any other image that carries an
                // errorMessage (a DONE image with a warning), otherwise grey.
                Text(
                    text = statusText(image, entries.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = when {
                        image.status == ImageStatus.FAILED -> FlexColors.red600
                        image.errorMessage != null -> FlexColors.orange600
                        else -> FlexColors.grey500
                    },
                    maxLines = 2
                )
            }
            if (image.status == ImageStatus.FAILED) FlexBadge("읽지 못함", tone = BannerTone.Error)
        }
        // Notes are shown only on DONE images. They are ignored in every other status.
        if (image.notes != null && image.status == ImageStatus.DONE) {
            Text(
                text = image.notes,
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.orange600,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
            )
        }
        // Each recovery action passes only the image id. What retry, manual entry or skip actually
        // do is up to BatchReviewActions.
        if (image.status == ImageStatus.FAILED) {
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FlexPillButton("다시 분석", onClick = { actions.onRetryImage(image.id) }, style = FlexPillStyle.Blue)
                FlexPillButton("직접 입력", onClick = { actions.onManualImage(image.id) })
                FlexPillButton("건너뛰기", onClick = { actions.onSkipImage(image.id) })
            }
        }
        // A divider goes before every entry except the first. The exception is a DONE image, where
        // the first entry also gets one to separate it from the header. On a FAILED image the
        // first entry follows the pill row directly.
        entries.forEachIndexed { index, entry ->
            if (index > 0 || image.status == ImageStatus.DONE) Hairline(startInset = 20.dp, endInset = 20.dp)
            // Entry callbacks use entry.key rather than the list index, so they still point at the
            // right record after others are removed.
            EntryRow(
                entry = entry,
                onClick = { actions.onOpenEntry(entry.key) },
                onRemove = { actions.onRemoveEntry(entry.key) },
                onConfirm = { actions.onConfirmEntry(entry.key) }
            )
        }
    }
}

@Composable
private fun EntryRow(
    entry: BatchEntry,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onConfirm: () -> Unit
) {
    // Validation is cached per draft value and runs again only when a different draft arrives. The
    // date and amount below both come from this result.
    val summary = remember(entry.draft) { entry.draft.validate() }
    val itemsLine = ItemsText.singleLine(entry.draft.itemsText)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.98f,
                onClickLabel = "고치기",
                shape = FlexShapeTokens.rowPress
            )
            .padding(start = 20.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CategoryTile(entry.draft.category)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.draft.category.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = entry.draft.category.colors.content
                )
                // A null date is still passed to weekdayTitle, and the text turns orange to flag
                // it.
                Text(
                    weekdayTitle(summary.date),
                    style = MaterialTheme.typography.titleSmall,
                    color = if (summary.date != null) FlexColors.grey900 else FlexColors.orange600
                )
                // The warning badge also works as a button: tapping it reports onConfirm for this
                // entry, separate from the row tap that opens the editor.
                if (entry.draft.needsReview.isNotEmpty()) {
                    FlexBadge(
                        "확인 필요",
                        tone = BannerTone.Warning,
                        modifier = Modifier.flexClickable(
                            onClick = onConfirm,
                            shape = RoundedCornerShape(8.dp),
                            role = Role.Button,
                            onClickLabel = "확인했어요"
                        )
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // A blank item line shows a grey placeholder instead of an empty row.
            Text(
                text = itemsLine.ifBlank { "품목 없음" },
                style = MaterialTheme.typography.bodyMedium,
                color = if (itemsLine.isBlank()) FlexColors.grey400 else FlexColors.grey600,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // Without a validated amount, a grey label replaces the formatted won value.
        Text(
            text = summary.amount?.let(KoreanFormat::won) ?: "금액 미확인",
            style = MaterialTheme.typography.titleSmall.withTabularNumbers(),
            color = if (summary.amount != null) FlexColors.grey900 else FlexColors.grey400,
            fontWeight = FontWeight.Bold
        )
        FlexIconButton(Icons.Rounded.Close, contentDescription = "이 기록 빼기", onClick = onRemove, tint = FlexColors.grey400)
    }
}

/** 품목들을 골라 한 번에 다른 카테고리로 옮기는 시트 */
@Composable
fun MoveItemsSheet(
    draft: RecordDraft,
    onMove: (indices: Set<Int>, InventoryCategory) -> Unit,
    onDismiss: () -> Unit
) {
    // The split list is cached per itemsText, and the selection below holds indices into this
    // list.
    val items = remember(draft.itemsText) { ItemsText.split(draft.itemsText) }
    // The selection survives configuration changes and resets whenever itemsText changes, because
    // its indices would no longer match. A single item is preselected so the user only has to pick
    // a category.
    var selected by rememberSaveable(draft.itemsText) {
        mutableStateOf(if (items.size == 1) listOf(0) else emptyList<Int>())
    }
    // The target category is not keyed on the draft, so it is kept when itemsText changes while
    // the sheet is open.
    var target by rememberSaveable { mutableStateOf<InventoryCategory?>(null) }
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "다른 카테고리로 옮기기",
        subtitle = "옮길 품목과 카테고리를 골라 주세요. 같은 날짜의 그 카테고리 기록으로 들어가요."
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items.forEachIndexed { index, itemName ->
                val checked = index in selected
                // Each tap toggles this index in or out of the selection. The semantics text
                // appends ", 선택됨" so screen readers announce the checked state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = itemName + if (checked) ", 선택됨" else "" }
                        .flexClickable(
                            onClick = {
                                selected = if (checked) selected - index else selected + index
                            },
                            shape = RoundedCornerShape(14.dp),
                            pressedScale = 0.98f,
                            role = Role.Checkbox
                        )
                        .background(
                            if (checked) FlexColors.blue50 else FlexColors.white,
                            RoundedCornerShape(14.dp)
                        )
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.CheckCircle,
                        contentDescription = null,
                        tint = if (checked) FlexColors.blue500 else FlexColors.grey300
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(itemName, style = MaterialTheme.typography.bodyLarge, color = FlexColors.grey900)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("옮길 카테고리", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey600)
            // The draft's current category is excluded, so a move always goes to a different
            // category.
            CategoryPicker(
                selected = target,
                onSelect = { target = it },
                exclude = setOf(draft.category)
            )
            Spacer(Modifier.height(16.dp))
            // The button is enabled only when at least one item and a target are chosen. The click
            // handler still returns early on a null target. onMove runs after the sheet has hidden
            // and receives the indices as a Set.
            FlexPrimaryButton(
                text = if (selected.isEmpty()) "품목을 골라 주세요" else "${selected.size}개 옮기기",
                onClick = {
                    val chosen = target ?: return@FlexPrimaryButton
                    this@FlexBottomSheet.hideThen { onMove(selected.toSet(), chosen) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.isNotEmpty() && target != null
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
