/*
 * Builds admin Compose screens and cards that each get a view model bound to a ServerClient,
 * collect its state flow with lifecycle awareness, and choose between a skeleton, a failure view,
 * an empty state or content from the state fields. One-shot messages from the view models are
 * collected in a LaunchedEffect and shown through a SnackbarHostState, either created here or
 * passed in by the caller. User actions go straight to view model methods such as link, dismiss,
 * assign, set, load and loadMore. Controls are disabled from busy or saving flags in the state.
 * The pro-assignment card adds its own UI state for a picker sheet and a pending confirmation, and
 * chooses between them with AssignProLogic.afterPick.
 */
package com.velnerio.feature.account.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.account.common.AccountPage
import com.velnerio.feature.account.common.AccountText

/**
 * Wraps the error's message in a FlexFailure and passes true as the second argument only when the
 * code is ServerErrorCode.NETWORK; every other code passes false.
 */
fun ServerError.failure(): FlexFailure = FlexFailure(message, code == ServerErrorCode.NETWORK)

/** 연결 검토가 필요한 가입자 목록을 확인하고 처리합니다. */
@Composable
fun LinkReviewsRoute(server: ServerClient, onBack: () -> Unit) {
    // The factory is remembered per server, and viewModel returns an existing instance for this
    // owner if there is one, so the initializer runs only when the model is first created.
    val model: LinkReviewsViewModel = viewModel(
        factory = remember(server) { viewModelFactory { initializer { LinkReviewsViewModel(server) } } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on model, so collection starts once per view model instance. Because showSnackbar
    // suspends, messages are shown one after another rather than overlapping.
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }
    AccountPage(title = "회원 연결 확인", onBack = onBack, snackbarHostState = snackbarHostState,
        subtitle = "가입한 사람과 회원 기록이 같은 사람인지 확인해요") {
        // Branch order sets priority: loading hides any failure, and a failure hides an empty
        // list.
        when {
            state.loading -> FlexSkeletonCard(rows = 3)
            // The non-null assertion repeats the check just made, because state is a delegated
            // property and does not smart-cast.
            state.failure != null -> FlexFailureView(
                state.failure!!, onRetry = remember(model) { model::load },
            )
            state.items.isEmpty() -> EmptyState(
                title = "확인할 것이 없어요",
                message = "이름이나 번호가 하나만 같은 가입자가 생기면 여기에 나와요.",
                icon3d = FlexImages.flatSuccess,
            )
            else -> state.items.forEach { review ->
                FlexGroupCard(
                    title = AdminText.matchText(review.match),
                    titleStyle = FlexGroupTitleStyle.Bold,
                ) {
                    FlexMenuRow(title = "가입한 사람", onClick = null,
                        subtitle = "${review.user.name} · ${AccountText.phone(review.user.phone)}")
                    // Name and pro label are dropped by listOfNotNull when null, but the phone
                    // slot never is because of the fallback. For example, a member with name
                    // "Kim", no phone and no pro gives "Kim · 번호 없음".
                    FlexMenuRow(
                        title = "회원 기록",
                        onClick = null,
                        subtitle = listOfNotNull(
                            review.member.name,
                            review.member.phone?.let { AccountText.phone(it) } ?: "번호 없음",
                            review.member.mainPro?.name?.let { "$it 프로" },
                        ).joinToString(" · "),
                        subtitleMaxLines = 2,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both buttons are disabled only while busyId equals this review's id, so
                        // the other reviews stay actionable during a request. Each lambda is
                        // remembered per model and review.
                        FlexPillButton("같은 사람이에요",
                            onClick = remember(model, review) { { model.link(review) } },
                            style = FlexPillStyle.Solid, enabled = state.busyId != review.id)
                        FlexPillButton("아니에요",
                            onClick = remember(model, review) { { model.dismiss(review) } },
                            style = FlexPillStyle.Grey, enabled = state.busyId != review.id)
                    }
                }
            }
        }
    }
}

/** 회원을 담당 프로에 배정하거나 바꾸고, 결과를 화면 안에서 반영합니다. */
@Composable
fun AssignProCard(
    server: ServerClient,
    phone: String?,
    name: String,
    userId: String,
    snackbar: SnackbarHostState,
) {
    // The key includes userId, so each user shown in the same owner gets a separate
    // AssignProViewModel instead of sharing one.
    val model: AssignProViewModel = viewModel(
        key = "assign-pro-$userId",
        factory = remember(server, phone, name) {
            viewModelFactory { initializer { AssignProViewModel(server, phone, name) } }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()
    // pickerOpen survives recreation through rememberSaveable. pendingConfirm below uses plain
    // remember, so an open confirmation is dropped on recreation.
    var pickerOpen by rememberSaveable { mutableStateOf(false) }
    var pendingConfirm by remember { mutableStateOf<AssignProLogic.Confirm?>(null) }
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }

    FlexGroupCard(title = "담당 프로", titleStyle = FlexGroupTitleStyle.Bold) {
        when {
            state.loading -> FlexSkeletonCard(rows = 1, showTitle = false)
            state.failure != null -> InfoBanner(
                text = state.failure!!.message,
                tone = BannerTone.Warning,
                actionText = "다시 시도",
                onAction = remember(model) { model::load },
            )
            // Only reached once loading has finished without failure, and means the server
            // returned no member record for this user.
            state.member == null -> FlexMenuRow(
                title = "회원 기록이 아직 없어요",
                onClick = null,
                subtitle = "계약을 쓰거나 프로가 등록하면 생겨요",
                subtitleMaxLines = 2,
            )
            else -> FlexMenuRow(
                title = state.member?.mainPro?.name?.let { "$it 프로" } ?: "정해지지 않았어요",
                subtitle = if (state.member?.mainPro == null) "정하면 예약하고 대화할 수 있어요"
                else "바꾸면 옛 대화방은 지난 대화가 돼요",
                subtitleMaxLines = 2,
                onClick = if (state.saving) null else remember(pickerOpen) { { pickerOpen = true } },
                showChevron = true,
            )
        }
    }

    if (pickerOpen) {
        // The leading null entry is rendered as "정하지 않기" by the label below, which lets the admin
        // clear the assignment.
        val options: List<ProItem?> = listOf(null) + state.pros
        // When the member has no pro, or its pro is not in state.pros, firstOrNull yields null and
        // the set becomes setOf(null). This preselects the "none" option.
        val selected = state.pros.firstOrNull { it.id == state.member?.mainPro?.id }.let { setOf(it) }
        ChoiceSheet(
            title = "담당 프로를 골라 주세요",
            options = options,
            selected = selected,
            label = { pro ->
                if (pro == null) "정하지 않기"
                else "${pro.name} 프로 · 회원 ${pro.memberCount}명"
            },
            onConfirm = remember(pickerOpen, state, model) {
                { picked ->
                    // 시트를 닫고, 고른 결과에 따라 바로 배정하거나 확인을 띄웁니다.
                    pickerOpen = false
                    // An empty selection also gives a null target, which is treated the same as
                    // choosing "none".
                    val target = picked.firstOrNull()
                    // afterPick compares the current pro with the target. Nothing closes without
                    // action, Assign saves immediately, and Ask stores a confirmation that opens
                    // the sheet below.
                    when (val step = AssignProLogic.afterPick(state.member?.mainPro, target)) {
                        AssignProLogic.Step.Nothing -> Unit
                        AssignProLogic.Step.Assign -> model.assign(target?.id)
                        is AssignProLogic.Step.Ask -> pendingConfirm = step.confirm
                    }
                }
            },
            onDismiss = remember(pickerOpen) { { pickerOpen = false } },
        )
    }

    // The sheet stays visible while pendingConfirm is non-null. Confirming clears it before
    // assigning confirm.proId, and dismissing only clears it.
    pendingConfirm?.let { confirm ->
        FlexConfirmSheet(
            title = confirm.title,
            message = confirm.message,
            confirmText = confirm.confirmText,
            onConfirm = remember(model, confirm) { { pendingConfirm = null; model.assign(confirm.proId) } },
            onDismiss = remember { { pendingConfirm = null } },
        )
    }
}

/** 서류 스캔과 AI 비서의 분석 정확도를 고르는 카드입니다. */
@Composable
fun ServerQualityCard(server: ServerClient, snackbar: SnackbarHostState) {
    // The fixed key means every ServerQualityCard under the same owner shares one
    // AiQualityViewModel.
    val model: AiQualityViewModel = viewModel(
        key = "ai-quality",
        factory = remember(server) { viewModelFactory { initializer { AiQualityViewModel(server) } } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }
    // 불러오기에 실패하면 카드를 그리지 않습니다.
    if (state.failed) return
    FlexGroupCard(title = "분석 정확도", titleStyle = FlexGroupTitleStyle.Bold) {
        Row(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text(
                text = "서류 스캔",
                color = FlexColors.grey600,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // indexOf returns -1 for a value not in qualityValues, and coerceAtLeast(0) then selects
        // the first tab. onSelect maps the tab index back through the same list, so labels and
        // values stay aligned.
        SegmentedTabs(
            options = AdminText.qualityValues.map { AdminText.qualityLabel(it) },
            selectedIndex = AdminText.qualityValues.indexOf(state.quality.scan).coerceAtLeast(0),
            onSelect = remember(model) {
                { index -> model.set(AdminText.qualityValues[index]) }
            },
            modifier = Modifier.padding(horizontal = 16.dp),
            enabled = !state.loading && !state.saving,
        )
        Row(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text(
                text = "AI 비서",
                color = FlexColors.grey600,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Unlike the scan tabs, which pass the value as set's first argument, these pass it
        // through the named assistant parameter. Both rows are disabled while loading or saving.
        SegmentedTabs(
            options = AdminText.qualityValues.map { AdminText.qualityLabel(it) },
            selectedIndex = AdminText.qualityValues.indexOf(state.quality.assistant).coerceAtLeast(0),
            onSelect = remember(model) {
                { index -> model.set(assistant = AdminText.qualityValues[index]) }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 12.dp),
            enabled = !state.loading && !state.saving,
        )
        // Static note under the tabs, padded to line up with the section labels above.
        Text(
            text = "정확도가 높을수록 비용이 늘어요. 회원의 AI 비서는 늘 보통이에요.",
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** 누가 회원 정보를 봤는지 남은 접속 기록을 보여 줍니다. */
@Composable
fun AccessLogRoute(server: ServerClient, onBack: () -> Unit) {
    // This route collects no messages from its view model; the snackbar host is handed to
    // AccountPage only.
    val model: AccessLogViewModel = viewModel(
        factory = remember(server) { viewModelFactory { initializer { AccessLogViewModel(server) } } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    AccountPage(title = "접속 기록", onBack = onBack, snackbarHostState = snackbarHostState,
        subtitle = "누가 회원 정보를 봤는지 남아 있어요") {
        // Same priority as the link review screen: loading, then failure, then empty, then the
        // list.
        when {
            state.loading -> FlexSkeletonCard(rows = 4)
            state.failure != null -> FlexFailureView(
                state.failure!!, onRetry = remember(model) { model::load },
            )
            state.items.isEmpty() -> EmptyState(
                title = "아직 기록이 없어요",
                message = "다른 사람의 회원 정보를 보면 여기에 남아요.",
                icon3d = FlexImages.flatPrivacy,
            )
            else -> {
                // All entries share one card, and each row is display-only information.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // A blank actorName becomes "알 수 없음". A blank or null memberName and a null
                    // count are dropped, while the time is always present. For example, memberName
                    // "" and count 3 give "3건 · " followed by the formatted time.
                    state.items.forEach { item ->
                        FlexMenuRow(
                            title = "${item.actorName.ifBlank { "알 수 없음" }} · ${AdminText.accessAction(item.action)}",
                            onClick = null,
                            subtitle = listOfNotNull(
                                item.memberName?.takeIf { it.isNotBlank() }?.let { "회원 $it" },
                                item.count?.let { "${it}건" },
                                SeoulTime.dayAndTime(item.createdAt),
                            ).joinToString(" · "),
                            subtitleMaxLines = 2,
                        )
                    }
                }
                // The button appears only while the state reports more pages, and it shows its
                // loading indicator from loadingMore. The method reference is remembered per model
                // so the click handler stays stable.
                if (state.hasMore) {
                    val loadMore = remember(model) { model::loadMore }
                    FlexSecondaryButton(
                        text = "더 보기", onClick = loadMore, modifier = Modifier.fillMaxWidth(),
                        loading = state.loadingMore,
                    )
                }
            }
        }
    }
}
