/*
 * Shows an inventory record draft as a tappable key-value table inside a card and opens an editing
 * sheet for whichever row was tapped. tableItemRows splits the draft's item text into rows, each
 * with a display name and a quantity. One saveable string marker, editField, records which sheet
 * is open: row taps set it, the when block after the card turns it into a sheet, and every sheet
 * clears it before sending its result to the caller through onEvent as a DraftEvent. Review flags
 * from draft.needsReview appear as an uncertain status with a confirm action only while showFlags
 * is true.
 */
package com.velnerio.feature.inventory.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.DatePickerSheet
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FieldStatus
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.KeyValueRow
import com.velnerio.core.ui.components.KeyValueTable
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.model.DraftText
import com.velnerio.feature.inventory.model.DraftValidation
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.StockText
import com.velnerio.feature.inventory.ui.common.DigitsTransformation
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.icon3d

/** 품목 글을 표의 행으로 나눕니다. 재고 줄이 있으면 그 이름과 수량을 씁니다. */
fun tableItemRows(draft: RecordDraft): List<TableItemRow> =
    ItemsText.split(draft.itemsText).mapIndexed { index, piece ->
        val item = ItemsText.parsePiece(piece)
        // A matching stock line for this category and piece takes priority for both the name and
        // the quantity shown.
        val line = StockText.lineOf(draft.category, piece)
        // Name fallback order: the stock line's name, then the parsed item name with its
        // multiplier stripped, then the raw piece unchanged when neither parse succeeds.
        val name = line?.name ?: item?.name?.let { StockText.stripMultiplier(it) } ?: piece
        // Without a stock line, a piece that StockText.isReturn accepts shows NOT_COUNTED, and any
        // other piece shows "0" rather than a parsed amount.
        val quantity = when {
            line != null -> ItemsText.quantityText(line.quantity) + line.unit
            StockText.isReturn(piece) -> NOT_COUNTED
            else -> "0"
        }
        // index is the piece's position in the split list; it later forms the edit marker and
        // tells replacePiece which piece to swap.
        TableItemRow(index, piece, name, quantity)
    }

/** 카테고리·날짜·금액·품목·메모를 표로 보여 주고, 행을 탭하면 편집 시트를 엽니다. */
@Composable
fun RecordTableCard(
    draft: RecordDraft,
    validation: DraftValidation,
    onEvent: (DraftEvent) -> Unit,
    showFlags: Boolean,
    showValidation: Boolean,
    modifier: Modifier = Modifier,
    onMoveItems: (() -> Unit)? = null,
) {
    // 열린 편집 시트. "piece:<index>" 는 그 품목을 그 자리에서 고칩니다.
    var editField by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on itemsText and category because both feed StockText.lineOf, so rows are rebuilt only
    // when one of them changes and not on date, amount or memo edits.
    val items = remember(draft.itemsText, draft.category) { tableItemRows(draft) }

    // Vertical padding only, because each row supplies its own horizontal inset.
    FlexCard(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
        KeyValueTable {
            KeyValueRow(
                label = "카테고리",
                onClick = { editField = EDIT_CATEGORY },
                changeKey = draft.category) {
                Icon3D(draft.category.icon3d, size = 22.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    draft.category.label,
                    style = MaterialTheme.typography.titleMedium,
                    color = draft.category.colors.content,
                )
            }

            // A partial date such as six digits stays silent until either all eight digits are
            // entered or showValidation is set; until the error applies, the row falls back to its
            // review status.
            val showDateError = validation.dateInvalid && (draft.dateDigits.length == 8 || showValidation)
            // Prefers the validated date in long form, then the formatted raw digits, and shows
            // nothing when no digits were entered.
            KeyValueRow(
                label = InventoryField.DATE.label,
                value = validation.date?.let { KoreanFormat.dateLong(it) }
                    ?: draft.dateDigits.takeIf { it.isNotEmpty() }?.let(DraftText::formatDateDigits),
                status = if (showDateError) FieldStatus.Error("날짜를 확인해 주세요")
                else tableStatus(showFlags, draft, InventoryField.DATE),
                onClick = { editField = EDIT_DATE },
                onStatusClick = confirmAction(showFlags, draft, onEvent, InventoryField.DATE),
            )
            // Only a validated amount is shown; unparsed digits leave the value empty.
            KeyValueRow(
                label = InventoryField.AMOUNT.label,
                value = validation.amount?.let(KoreanFormat::won),
                status = tableStatus(showFlags, draft, InventoryField.AMOUNT),
                onClick = { editField = EDIT_AMOUNT },
                onStatusClick = confirmAction(showFlags, draft, onEvent, InventoryField.AMOUNT),
                valueStyle = MaterialTheme.typography.titleMedium.withTabularNumbers(),
            )

            // Keeps the items header, item rows and action rows stacked together as one block of
            // the table.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The count reflects the parsed rows, so three pieces show "3개" and an empty list
                // shows no value.
                KeyValueRow(
                    label = InventoryField.ITEMS.label,
                    value = if (items.isEmpty()) null else "${items.size}개",
                    status = tableStatus(showFlags, draft, InventoryField.ITEMS),
                    onClick = { editField = EDIT_ITEMS },
                    onStatusClick = confirmAction(showFlags, draft, onEvent, InventoryField.ITEMS),
                )
                // Each row gets a divider above it, and a tap sets a marker such as "piece:2" for
                // the row at index 2.
                items.forEach { row ->
                    Hairline(startInset = 20.dp, endInset = 20.dp)
                    ItemTableRow(row = row, onClick = { editField = EDIT_PIECE + row.index })
                }

                Hairline(startInset = 20.dp, endInset = 20.dp)
                // The add action is always offered, even when there are no items yet.
                ActionRow(text = "품목 추가", icon = { Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = FlexColors.blue500) }, onClick = { editField = EDIT_ADD })
                // Moving only makes sense with a handler and at least one item, so the row is
                // hidden otherwise.
                if (onMoveItems != null && items.isNotEmpty()) {
                    ActionRow(text = "다른 카테고리로 옮기기", icon = { Icon(Icons.Rounded.Share, contentDescription = null, modifier = Modifier.size(18.dp), tint = FlexColors.blue500) }, onClick = onMoveItems)
                }
            }

            // 메모 — 있을 때만 내용, 없으면 자리표시.
            KeyValueRow(
                label = "메모",
                value = draft.memo.trim().takeIf { it.isNotEmpty() },
                placeholder = "없음",
                multiline = true,
                valueStyle = MaterialTheme.typography.bodyLarge,
                onClick = { editField = EDIT_MEMO },
            )
        }
    }

    // Setting the marker to null removes whichever sheet is open on the next composition.
    val closeEdit = { editField = null }

    // Reading the delegated state once into current fixes the value that every branch below sees.
    when (val current = editField) {
        // The sheet passes a set of categories; only the first one is applied, and an empty
        // selection closes the sheet without sending an event.
        EDIT_CATEGORY ->
            ChoiceSheet(title = "카테고리",
                options = InventoryCategory.entries,
                selected = setOf(draft.category),
                label = { it.label },
                description = { it.description },
                onConfirm = { categories ->
                    closeEdit()
                    categories.firstOrNull()?.let { onEvent(DraftEvent.Category(it)) }
                },
                onDismiss = closeEdit)

        // Starts from the validated date, which is null while the typed digits do not form a valid
        // date.
        EDIT_DATE ->
            DatePickerSheet(title = "서류 날짜",
                initialDate = validation.date,
                onConfirm = { closeEdit(); onEvent(DraftEvent.DatePicked(it)) },
                onDismiss = closeEdit)

        // Typed input passes through sanitizeAmountDigits and is only displayed grouped by the
        // transformation, so the confirmed value is the digit string itself.
        EDIT_AMOUNT ->
            EditTextSheet(title = "금액",
                initialValue = draft.amountDigits,
                placeholder = "0",
                supportingText = "부가세를 포함한 최종 합계",
                suffix = "원",
                keyboardType = KeyboardType.Number,
                visualTransformation = DigitsTransformation.Amount,
                inputFilter = DraftText::sanitizeAmountDigits,
                onConfirm = { closeEdit(); onEvent(DraftEvent.AmountDigits(it)) },
                onDismiss = closeEdit)

        // The edited text is checked against the current text by tooLongMessage; a non-null
        // message is what the sheet gets back from validate.
        EDIT_ITEMS ->
            EditTextSheet(title = "품목",
                initialValue = draft.itemsText,
                singleLine = false,
                placeholder = "떡볶이 1개, 김치만두 3개",
                supportingText = "쉼표(,)나 줄바꿈으로 나눠 적어요",
                validate = { tooLongMessage(draft.itemsText, it) },
                onConfirm = { closeEdit(); onEvent(DraftEvent.Items(it)) },
                onDismiss = closeEdit)

        EDIT_MEMO ->
            EditTextSheet(title = "메모",
                initialValue = draft.memo,
                singleLine = false,
                placeholder = "거래처, 특이사항 등",
                minLines = 2,
                onConfirm = { closeEdit(); onEvent(DraftEvent.Memo(it)) },
                onDismiss = closeEdit)

        // Validation checks the full text that would result after appending, not just the new
        // line.
        EDIT_ADD ->
            EditTextSheet(title = "품목 추가",
                initialValue = "",
                placeholder = "예) 카스 500ml 24캔",
                supportingText = "이름과 크기, 수량을 함께 적어요",
                validate = { tooLongMessage(draft.itemsText, ItemsText.addPiece(draft.itemsText, it)) },
                onConfirm = { line ->
                    closeEdit()
                    if (line.isNotBlank()) {
                        // A blank line only closes the sheet; otherwise the new piece is appended
                        // to the existing item text.
                        onEvent(DraftEvent.Items(ItemsText.addPiece(draft.itemsText, line)))
                    }
                },
                onDismiss = closeEdit)

        else -> {
            // Any marker other than the fixed ones is treated as a piece marker; stripping the
            // prefix from "piece:2" leaves 2, while a non-numeric rest gives null and matches no
            // row.
            current?.let { marker ->
                val index = marker.removePrefix(EDIT_PIECE).toIntOrNull()
                val row = items.firstOrNull { it.index == index }
                // When the index no longer exists, for example after the items shrank in another
                // sheet, the marker is cleared so no sheet is shown.
                if (row == null) {
                    closeEdit()
                } else {
                    // The sheet starts from the raw piece text rather than the parsed name, so the
                    // quantity and size can be edited too.
                    EditTextSheet(title = "품목 고치기",
                        initialValue = row.piece,
                        placeholder = "예) 카스 500ml 24캔",
                        supportingText = "비우고 확인하면 이 품목이 빠져요",
                        validate = {
                            tooLongMessage(draft.itemsText, ItemsText.replacePiece(draft.itemsText, row.index, it))
                        },
                        onConfirm = { value ->
                            closeEdit()
                            onEvent(DraftEvent.Items(ItemsText.replacePiece(draft.itemsText, row.index, value)))
                        },
                        onDismiss = closeEdit)
                }
            }
        }
    }
}

/**
 * Uncertain is shown only when flags are on and the field awaits review; confirmAction uses the
 * same test, so the status can only be tapped while it shows as uncertain.
 */
private fun tableStatus(showFlags: Boolean, draft: RecordDraft, field: InventoryField): FieldStatus =
    if (showFlags && draft.needsReview.contains(field)) FieldStatus.Uncertain() else FieldStatus.Normal

/** 검토가 필요한 칸이면 확인 동작을, 아니면 null 을 돌려줍니다. */
private fun confirmAction(showFlags: Boolean, draft: RecordDraft, onEvent: (DraftEvent) -> Unit, field: InventoryField): (() -> Unit)? =
    if (showFlags && draft.needsReview.contains(field)) {
        { onEvent(DraftEvent.MarkChecked(field)) }
    } else null

/** 품목 한 줄 — 탭하면 그 품목을 고치는 시트를 엽니다. */
@Composable
private fun ItemTableRow(row: TableItemRow, onClick: () -> Unit) {
    // The name takes weight 1f, so the quantity and pencil keep their natural width at the end and
    // a long name wraps or is cut instead of pushing them off.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.98f,
                onClickLabel = "${row.name} 고치기",
                shape = FlexShapeTokens.rowPress,
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 품목명 — 최대 두 줄, 넘치면 말줄임.
        Text(
            text = row.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = FlexColors.grey800,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(12.dp))
        // 수량 — 한 줄, 고정폭 숫자.
        Text(
            text = row.quantity,
            style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
            color = FlexColors.grey900,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // The pencil is decorative; screen readers get the action from onClickLabel on the row.
        Icon(FlexIcons.pencil, contentDescription = null, modifier = Modifier.size(18.dp), tint = FlexColors.grey400)
    }
}

/** 품목 목록 끝에 오는 동작 행(품목 추가·다른 카테고리로 옮기기). */
@Composable
private fun ActionRow(text: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // Same press styling and minimum 48dp height as the item rows, but announced with the Button
    // role instead of a click label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.98f,
                role = Role.Button,
                shape = FlexShapeTokens.rowPress,
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller's icon slot is laid out first, before the label text.
        icon()
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.titleSmall, color = FlexColors.blue500)
    }
}

/** 편집 결과가 길이 한도를 넘을 때 보여줄 메시지 — 한도 안이면 null. */
fun tooLongMessage(current: String, updated: String): String? =
    if (ItemsText.fitsEdit(current, updated)) null
    else "품목이 너무 길어요 (최대 5000자). 나머지는 다른 기록으로 나눠 주세요."

// 열린 편집 시트를 가리키는 표식.
private const val EDIT_CATEGORY = "category"
private const val EDIT_DATE = "date"
private const val EDIT_AMOUNT = "amount"
private const val EDIT_ITEMS = "items"
private const val EDIT_MEMO = "memo"
private const val EDIT_ADD = "add"

/** 재고 줄이 없고 [StockText.isReturn] 인 품목의 수량 칸 표기. */
const val NOT_COUNTED = "재고 제외"
/**
 * A piece marker is this prefix plus a row index; the fixed markers above do not contain it, so
 * the when branches that match them exactly never catch a piece marker.
 */
private const val EDIT_PIECE = "piece:"
