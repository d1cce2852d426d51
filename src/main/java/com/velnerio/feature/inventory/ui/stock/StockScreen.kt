/*
 * Shows the stock screen: a lazy list with a title, an optional error banner, and then one of
 * three bodies. The bodies are a loading skeleton, an empty state, or a search field, category
 * chips and one card holding every shown item. StockScreen reads state, query and a one-shot
 * message from StockViewModel, and sends search, category, save and delete actions back to it. Two
 * saveable ids, editId and deleteId, drive the edit bottom sheet and the delete confirmation. Each
 * composition checks both ids against the loaded list and clears an id whose item is gone.
 * StockEditSheet keeps its form fields locally, uses StockInput to read and step the quantity, and
 * builds a StockItem only when saved.
 */
package com.velnerio.feature.inventory.ui.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexChipOption
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexHeaderLinks
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexScrollChips
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.ui.common.CategoryPicker
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.icon3d
import com.velnerio.feature.inventory.ui.list.CategoryTile

import java.time.LocalDate

import kotlinx.coroutines.launch

/** 편집 시트에서 새 품목 추가를 뜻하는 id예요. */
private val STOCK_ITEM_NEW = 0L

/** 머리글과 행이 같은 폭을 써서 수량·최근 입고 열이 맞아요. */
private val QUANTITY_WIDTH = 88.dp
private val DATE_WIDTH = 64.dp

@Composable
fun StockScreen(viewModel: StockViewModel, onBack: () -> Unit, onOpenRecords: () -> Unit) {
    // All three flows are collected with the lifecycle, so collection pauses while the screen is
    // not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The effect is keyed on message, so each new non-null message runs it once. A null message
    // returns at once and shows nothing.
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        // The message is handed back before the snackbar shows. If the same text arrives again
        // later, message changes again and a second snackbar appears.
        viewModel.consumeMessage()
        // showSnackbar suspends until the snackbar is dismissed, so it runs in the screen's scope
        // rather than the effect's. If consumeMessage changes message, the effect restarts and
        // cancels its own coroutine, but this launched one keeps the snackbar up.
        scope.launch {
            snackbarHostState.showSnackbar(text)
        }
    }

    val listState = rememberLazyListState()
    // The top bar title is visible only while the collapsing state reports collapsed. Until then
    // the page-title item at the top of the list carries the title.
    val collapsing = rememberCollapsingTitleState(listState)
    val direction = LocalLayoutDirection.current
    val assistantBarInset = LocalAssistantBarInset.current
    val gutter = FlexV3.screenGutter
    // 편집 시트 대상: null이면 닫힌 상태, 0L이면 새로 추가, 그 외엔 그 품목 id.
    var editId by rememberSaveable { mutableStateOf<Long?>(null) }
    // 삭제 확인 대상 품목 id. null이면 닫힌 상태예요.
    var deleteId by rememberSaveable { mutableStateOf<Long?>(null) }

    // The Scaffold padding is not applied as a modifier. It becomes the list's contentPadding, so
    // rows scroll under the bars but start and end clear of them.
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "재고 현황",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                titleVisible = collapsing.isCollapsed,
                actions = {
                    FlexHeaderLinks(
                        listOf("추가" to { editId = STOCK_ITEM_NEW }),
                    )
                },
            )
        },
        snackbarHost = { FlexSnackbarHost(snackbarHostState) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumeWindowInsets(padding).imePadding().contentMaxWidth(840.dp),
            state = listState,
            contentPadding = PaddingValues(
                start = padding.calculateStartPadding(direction) + gutter,
                top = padding.calculateTopPadding(),
                end = padding.calculateEndPadding(direction) + gutter,
                bottom = padding.calculateBottomPadding() + 24.dp + assistantBarInset,
            ),
        ) {
            // The list already pads both sides by gutter, so the title gets only the difference
            // (textGutter minus gutter) to land on the text gutter.
            item(key = "title", contentType = "title") {
                FlexPageTitle(
                    title = "재고 현황",
                    subtitle = if (state.all.isEmpty()) {
                        "입고 기록을 저장하면 품목이 여기에 쌓여요"
                    } else {
                        "품목 ${state.all.size}개 · 입고 기록을 저장하면 저절로 더해져요"
                    },
                    horizontalPadding = FlexV3.textGutter - gutter,
                )
            }

            // The error banner is independent of the branches below, so it can sit above the
            // skeleton, the empty state or the list.
            state.error?.let { error ->
                item(key = "error", contentType = "banner") {
                    InfoBanner(text = error, modifier = Modifier.padding(bottom = FlexV3.cardGap), tone = BannerTone.Error)
                }
            }
            // Loading is checked first, so an empty list shows the skeleton rather than the empty
            // card until loading ends.
            if (state.loading) {
                item(key = "skeleton", contentType = "skeleton", content = StockScreenSingletons.skeletonItem)
            } else if (state.all.isEmpty()) {
               // This branch shows only when nothing is stored at all. When filters leave nothing,
               // StockCard shows its own empty text instead.
               item(key = "empty", contentType = "empty") {
                  FlexCard(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 28.dp),
                    ) {
                        // The empty-state action opens the sheet in add mode, the same as the top
                        // bar link.
                        EmptyState(
                            title = "아직 재고가 없어요",
                            message = "재고 추가로 입고 기록을 저장하거나, 위의 '추가'로 품목을 직접 넣어 주세요.",
                            actionText = "품목 추가",
                            actionIcon = Icons.Rounded.Add,
                           onAction = { editId = STOCK_ITEM_NEW },
                            illustration = FlexImages.flatInventory,
                       )
                    }
                }
            } else {
                // The search field and chips appear only when at least one item exists, so
                // clearing a filter is always possible from here.
                item(key = "search", contentType = "search") {
                    FlexSearchField(
                        query = query,
                        onQueryChange = viewModel::onQueryChange,
                        placeholder = "품목 이름으로 찾기",
                        modifier = Modifier.fillMaxWidth().padding(bottom = FlexV3.cardGap),
                       containerColor = FlexColors.white,
                   )
               }
               item(key = "chips", contentType = "chips") { StockCategoryChips(state, viewModel::onCategoryChange) }
               // All rows live inside a single lazy item, so the whole card composes at once
               // rather than row by row. Tapping a row stores that row's id as the edit target.
               item(key = "rows", contentType = "rows") { StockCard(state, { editId = it.id }, onOpenRecords, Modifier.padding(top = 12.dp)) }

            }
        }
    }

    // editId is resolved again on every composition: 0 means a new item, and any other value is
    // looked up in the full list.
    editId?.let { id ->
        val item: StockItem? = if (id != STOCK_ITEM_NEW) {
            state.all.firstOrNull { it.id == id }
        } else {
            null
        }
        // While loading, the sheet stays open with a null item so a restored id is not lost. Once
        // the list arrives, the lookup fills in the item.
        if (id == STOCK_ITEM_NEW || item != null || state.loading) {
            // onSave closes the sheet only when the ViewModel runs the callback passed to save, so
            // a failed save leaves the form open.
            StockEditSheet(
                item = item,
                current = state.category ?: InventoryCategory.DEFAULT,
                onSave = { saved -> viewModel.save(saved) { editId = null } },
                onDelete = {
                    // 편집 시트는 그대로 두고 확인만 띄워요.
                    deleteId = id
                },
                onDismiss = { editId = null },
            )
        } else {
            // The id is not new, no item has it, and loading is over, so the item is gone.
            // Clearing the id here closes the sheet on the next composition.
            editId = null
        }
    }

    // The confirm sheet is shown on top of the edit sheet, because onDelete sets only deleteId.
    deleteId?.let { id ->
        val target = state.all.firstOrNull { it.id == id }
        if (target == null) {
            // The target vanished from the list, for example after a reload, so the confirmation
            // closes instead of naming a missing item.
            deleteId = null
        } else {
            // Confirming clears both ids before calling delete, so both sheets close at once
            // whatever the delete's outcome.
            FlexConfirmSheet(
                title = "이 품목을 재고에서 뺄까요?",
                message = "${target.name} · 재고 현황에서만 빠지고 입고 기록은 그대로 남아요.",
                confirmText = "삭제",
                onConfirm = {
                    deleteId = null
                    editId = null
                    viewModel.delete(target)
                },
                onDismiss = { deleteId = null },
                destructive = true,
            )
        }
    }
}

/**
 * Chip index 0 is the all-categories option. Index i (i ≥ 1) maps to InventoryCategory.entries[i -
 * 1].
 */
@Composable
private fun StockCategoryChips(state: StockUiState, onSelect: (InventoryCategory?) -> Unit) {
    // The options rebuild only when the item count or the counts change. The labels and icons come
    // from the enum, which does not change at runtime.
    val options = remember(state.all.size, state.counts) {
        listOf(FlexChipOption("전체", state.countOf(null))) +
            InventoryCategory.entries.map { FlexChipOption(it.label, state.countOf(it), it.icon3d) }
    }
    // Worked example: a selected category at entries index 2 gives selectedIndex 3. A null
    // category gives 0, the all-categories chip.
    val selectedIndex = state.category?.let { InventoryCategory.entries.indexOf(it) + 1 } ?: 0
    FlexScrollChips(
        options = options,
        selectedIndex = selectedIndex,
        onSelect = { onSelect(if (it == 0) null else InventoryCategory.entries[it - 1]) },
        modifier = Modifier.fillMaxWidth(),
        containerColor = FlexColors.white,
        contentPadding = PaddingValues(0.dp),
    )
}

/**
 * Draws the header row, then either the no-match text or the shown rows separated by hairlines,
 * then a footer link to the receiving records.
 */
@Composable
private fun StockCard(
    state: StockUiState,
    onOpen: (StockItem) -> Unit,
    onOpenRecords: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlexCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The item column takes the leftover width through weight, matching the name column in
            // StockRow so the headers line up with the values.
            Text(
                "품목",
                style = FlexV3.cardLabel,
                color = FlexColors.grey500,
                modifier = Modifier.weight(1f),
            )
            Text(
                "수량",
                style = FlexV3.cardLabel,
                color = FlexColors.grey500,
                textAlign = TextAlign.End,
                modifier = Modifier.width(QUANTITY_WIDTH),
            )
            Text(
                "최근 입고",
                style = FlexV3.cardLabel,
                color = FlexColors.grey500,
                textAlign = TextAlign.End,
                modifier = Modifier.width(DATE_WIDTH),
            )
        }

        val allShown = state.shown
        if (allShown.isEmpty()) {
            // The query is checked before the category, so with both set the text names the
            // trimmed query. For example, "  beer " shows as 'beer'.
            val text = when {
                state.query.isNotBlank() -> "'${state.query.trim()}'에 맞는 품목이 없어요"
                state.category != null -> "${state.category.label} 재고가 없어요"
                else -> "재고가 없어요"
            }
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey500,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            )
        }

        // Hairlines go only between rows, never before the first one.
        allShown.forEachIndexed { index, item ->
            if (index > 0) Hairline(startInset = 20.dp, endInset = 20.dp)
            // The category tile and label show only under the all-categories filter, where rows of
            // mixed categories sit together. Highlighting matches on item.key, not on id.
            StockRow(item, showCategory = state.category == null, highlighted = item.key in state.highlight) {
                onOpen(item)
            }
        }

        // The footer separator is drawn even when the no-match text is shown, so the records link
        // always keeps its divider.
        Hairline(startInset = 20.dp, endInset = 20.dp)
        FlexTextButton(
            "입고 기록 보기",
            onOpenRecords,
            modifier = Modifier.padding(horizontal = 8.dp),
            contentColor = FlexColors.grey600,
        )
    }
}

/**
 * 같은 해면 월.일, 다른 해면 연(두 자리).월.일로 줄여 적어요.
 */
fun shortDate(date: LocalDate, today: LocalDate = LocalDate.now()): String =
    if (date.year == today.year) {
        "${date.monthValue}.${date.dayOfMonth}"
    } else {
        "${date.year % 100}.${date.monthValue}.${date.dayOfMonth}"
    }

/**
 * Draws one stock row. The fixed-width quantity and date columns at the end line up with the card
 * header.
 */
@Composable
private fun StockRow(
    item: StockItem,
    showCategory: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // Zero and any negative quantity both count as empty.
    val empty = item.quantity <= 0.0
    // The background comes before the click and the padding, so the highlight fills the whole row.
    // heightIn comes before the padding, so the 60dp minimum includes the 10dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) FlexColors.blue50 else Color.Transparent)
           .flexClickable(onClick = onClick, pressedScale = 0.98f, onClickLabel = "${item.name} 고치기", shape = FlexShapeTokens.rowPress)
           .semantics(mergeDescendants = true) {
               // 행 전체가 한 번에 읽히게 이름·수량·최근 입고를 합쳐 적어요.
               contentDescription = buildString {
                   // Screen readers hear quantityText even when the row visibly shows the empty
                   // label. The date uses KoreanFormat.monthDay rather than shortDate.
                   append(item.name)
                   append(", ")
                   append(item.quantityText)
                    if (item.lastInDate != null) append(", 최근 입고 ${KoreanFormat.monthDay(item.lastInDate)}")
                }
           }
           .heightIn(min = 60.dp)
           .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile and its 12dp spacer come as a pair, so rows without a category keep the name
        // flush to the padding.
        if (showCategory) {
            CategoryTile(item.category, Modifier.size(36.dp))
            Spacer(Modifier.width(12.dp))
        }
        // The name column takes all width left after the two fixed columns. Long names wrap to two
        // lines and then end with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (showCategory) {
                Text(item.category.label, style = MaterialTheme.typography.labelMedium, color = item.category.colors.content)
            }
        }
        // 0 이하면 수량 대신 '없음'을 흐린 색으로 보여요.
        Text(
            if (empty) "없음" else item.quantityText,
            style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
            fontWeight = FontWeight.Bold,
            color = if (empty) FlexColors.grey400 else FlexColors.grey900,
            maxLines = 1,
            textAlign = TextAlign.End,
            modifier = Modifier.width(QUANTITY_WIDTH),
        )
        // Dates have no zero padding, so their widths vary. The fixed DATE_WIDTH, end alignment
        // and tabular digits keep the column even, and a missing date shows a dash.
        Text(
            item.lastInDate?.let { shortDate(it) } ?: "-",
            style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
            color = FlexColors.grey500,
            maxLines = 1,
            textAlign = TextAlign.End,
            modifier = Modifier.width(DATE_WIDTH),
        )
    }
}

/**
 * Used for both adding (item is null) and editing. It returns the edited StockItem through onSave
 * and never writes to the ViewModel itself.
 */
@Composable
private fun StockEditSheet(
    item: StockItem?,
    current: InventoryCategory,
    onSave: (StockItem) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field is keyed on item?.id. When the item changes, including null turning into a
    // loaded item after loading, the fields reset from the new item. Otherwise they survive
    // configuration changes.
    var name by rememberSaveable(item?.id) { mutableStateOf(item?.name ?: "") }
    var quantity by rememberSaveable(item?.id) {
        // A new item starts at quantity 1.
        mutableStateOf(if (item == null) "1" else StockInput.text(item.quantity))
    }
    // A new item starts with the first unit in StockInput.UNITS.
    var unit by rememberSaveable(item?.id) { mutableStateOf(item?.unit ?: StockInput.UNITS.first()) }
    // A new item starts in the category of the current filter, or the default category when no
    // category filter is active.
    var category by rememberSaveable(item?.id) { mutableStateOf(item?.category ?: current) }

    // 읽을 수 없는 수량이면 null이에요.
    val parsed = StockInput.quantity(quantity)
    // Saving needs a non-blank name and a readable quantity. The name is passed on as typed,
    // without trimming.
    val dirty = name.isNotBlank() && parsed != null
    val title = if (item == null) "재고 추가" else "재고 고치기"
    val subtitle =
        if (item == null) "이미 있는 품목이면 그 수량에 더해요" else "재고 현황만 바뀌고 입고 기록은 그대로예요"
    FlexBottomSheet(onDismissRequest = onDismiss, title = title, subtitle = subtitle) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            FlexTextField(
                value = name,
                onValueChange = { name = StockInput.name(it, item?.name) },
                label = "이름",
                placeholder = "예) 카스 500ml",
                supportingText = "크기까지 함께 적어요",
                modifier = Modifier.fillMaxWidth(),
            )

            Text("수량", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey600)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The minus button treats an empty or unreadable quantity as 0, so it is disabled
                // until a positive value is present.
                StepButton(Icons.Rounded.Remove, "하나 빼기", enabled = (parsed ?: 0.0) > 0) {
                    quantity = StockInput.step(quantity, -1)
                }
                Spacer(Modifier.width(10.dp))
                // Each keystroke passes through StockInput.sanitize before it is stored. Empty
                // text is not marked as an error, only text that fails to parse.
                FlexTextField(
                    value = quantity,
                    onValueChange = { quantity = StockInput.sanitize(it) },
                    placeholder = "0",
                    suffix = unit,
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    isError = quantity.isNotEmpty() && parsed == null,
                    textStyle = MaterialTheme.typography.titleLarge.withTabularNumbers(),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                // The plus button is always enabled. Stepping is left to StockInput.step whatever
                // the current text is.
                StepButton(Icons.Rounded.Add, "하나 더하기", enabled = true) {
                    quantity = StockInput.step(quantity, 1)
                }
            }

            Text("단위", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey600)
            // The chips and the text field below share the unit state. Typing a value equal to a
            // chip selects that chip, and tapping a chip replaces the typed text.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                StockInput.UNITS.forEach { option ->
                    UnitChip(option, selected = unit == option) { unit = option }
                }
            }
            // Worked example: typing "big box xl" is stored as "bigboxxl", and a longer entry is
            // cut to its first 8 characters.
            FlexTextField(
                value = unit,
                // 단위에는 공백을 빼고 8자까지만 받아요.
                onValueChange = { unit = it.filterNot { c -> c.isWhitespace() }.take(8) },
                placeholder = "직접 적기 (예: 상자)",
                modifier = Modifier.fillMaxWidth(),
            )

            Text("카테고리", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey600)
            CategoryPicker(category, onSelect = { category = it })

            Spacer(Modifier.height(4.dp))
            // The button is disabled unless dirty, and parsed?.let guards the click again. A null
            // quantity never builds an item.
            FlexPrimaryButton(
                text = "저장",
                onClick = {
                    parsed?.let {
                        // A new item gets id 0, the same value as STOCK_ITEM_NEW, and an empty
                        // key. An edited item keeps its id, key and last receipt date, and only
                        // name, quantity, unit and category come from the form.
                        onSave(
                            StockItem(
                                id = item?.id ?: 0,
                                category = category,
                                key = item?.key ?: "",
                                name = name,
                                quantity = it,
                                unit = unit,
                                lastInDate = item?.lastInDate,
                            ),
                        )
                    }
                },
                enabled = dirty,
                modifier = Modifier.fillMaxWidth(),
            )
            // 새 품목을 더하는 시트에는 지울 게 없어서 저장만 있어요.
            if (item != null) {
                // This only asks for confirmation through onDelete. The sheet itself stays open
                // until the confirmation is accepted.
                FlexTextButton(
                    text = "재고에서 삭제",
                    onClick = onDelete,
                    contentColor = FlexColors.red500,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * A 52dp rounded box around an icon button. When disabled, both the box and the icon turn lighter
 * grey.
 */
@Composable
private fun StepButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(52.dp)
            .background(if (enabled) FlexColors.grey100 else FlexColors.grey50, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        FlexIconButton(
            icon = icon,
            contentDescription = label,
            onClick = onClick,
            enabled = enabled,
            tint = if (enabled) FlexColors.grey800 else FlexColors.grey300,
        )
    }
}

/**
 * RoundedCornerShape(50) is 50 percent, so the chip is pill-shaped at any width. The selected chip
 * inverts to dark with white text.
 */
@Composable
private fun UnitChip(unit: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
           .background(if (selected) FlexColors.grey900 else FlexColors.grey100, RoundedCornerShape(50))
           .flexClickable(onClick = onClick, shape = RoundedCornerShape(50), onClickLabel = "$unit 고르기")
           .heightIn(min = 36.dp)
           .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = unit,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) FlexColors.white else FlexColors.grey700,
        )
    }
}
