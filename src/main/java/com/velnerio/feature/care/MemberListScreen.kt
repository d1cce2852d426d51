/*
 * Renders the member list as a searchable page and, while registering, a bottom sheet for adding a
 * member, all driven by MemberListViewModel. The screen holds no data of its own: it reads the
 * view model's state flow and sends each user action to a view model method. The list refreshes on
 * every resume and on pull-down. One-off messages from the view model's messages flow appear as
 * snackbars. The sheet's fields write back through setName and setPhone, so closing and reopening
 * it shows whatever the view model still holds.
 */
package com.velnerio.feature.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.theme.FlexV3

/** 회원 탭 — 회원 목록 (회원 일람). 이름/전번으로 찾는다. */
@Composable
fun MemberListScreen(
    viewModel: MemberListViewModel,
    onOpenMember: (Member) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "회원",
) {
    // With the default settings, collectAsStateWithLifecycle collects only while the lifecycle is
    // at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // 탭 재선택 → 스크롤 맨 위
    val scrollState = rememberScrollState()
    // The Column below uses this same scrollState for verticalScroll, so reselecting the tab
    // animates that column back to offset 0.
    OnTabReselect { scrollState.animateScrollTo(0) }

    // This is keyed on viewModel, so collection restarts only when a different view model instance
    // is passed in. Any visible snackbar is dismissed before each new message, so the newest
    // message takes its place.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { message ->
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showFlexSnackbar(message)
        }
    }
    // 탭 복귀(ON_RESUME)마다 목록 새로고침
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    FlexTabPage(
        title = title,
        snackbarHostState = snackbarHostState,
        actions = {
            FlexIconButton(Icons.Rounded.PersonAdd, "회원 등록", onClick = viewModel::beginRegister)
        },
        modifier = modifier,
    ) { pad ->
        FlexPageState(
            loading = state.loading,
            failure = state.failure,
            onRetry = viewModel::retry,
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = FlexV3.screenGutter),
        ) {
            // Pull-to-refresh shows state.refreshing, which is separate from state.loading. It
            // calls the same refresh that runs on resume.
            FlexRefreshBox(
                refreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // The bottom padding comes after verticalScroll, so it sits inside the scrolled
                // content and adds 24dp after the last card rather than a fixed gap outside the
                // scroll area.
                Column(
                    modifier = Modifier.fillMaxSize().contentMaxWidth(720.dp).verticalScroll(scrollState)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                ) {
                    // The search field stays visible even when nothing matches, so the query can
                    // still be edited. The screen does no filtering itself and shows state.members
                    // exactly as given.
                    FlexSearchField(
                        query = state.query,
                        onQueryChange = viewModel::setQuery,
                        placeholder = "이름이나 전화번호로 찾기",
                    )

                    // An empty list has two meanings. If the query is blank, including
                    // whitespace-only since isBlank is used, there are no members at all and the
                    // user is offered registration. Otherwise the search simply found no match.
                    if (state.members.isEmpty()) {
                        if (state.query.isBlank()) {
                            EmptyState(
                                title = "아직 회원이 없어요",
                                message = "이름과 전화번호로 회원을 등록하면 그 사람이 가입할 때 자동으로 이어져요.",
                                actionText = "회원 등록",
                                onAction = viewModel::beginRegister,
                                icon3d = FlexImages.flatMember,
                            )
                        } else {
                            EmptyState(
                                title = "찾는 회원이 없어요",
                                message = "다른 이름이나 번호로 찾아보세요.",
                                icon3d = FlexImages.flatSearch,
                            )
                        }
                    } else {
                        FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                            // Every row is composed at once inside the scrolling Column, in the
                            // order of state.members. A blank name shows the 이름 없음 placeholder.
                            state.members.forEach { member ->
                                FlexMenuRow(
                                    icon3d = FlexImages.flatMember,
                                    iconStyle = FlexRowIconStyle.Squircle,
                                    title = member.name.ifBlank { "이름 없음" },
                                    subtitle = CareLogic.memberSubtitle(member),
                                    onClick = { onOpenMember(member) },
                                    showChevron = true,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed outside FlexTabPage and only while state.registering is true. Closing
    // it therefore depends on the view model clearing that flag.
    if (state.registering) RegisterSheet(state, viewModel)
}

/**
 * Shows the registration form bound field by field to the view model state. Dismissing the sheet
 * calls cancelRegister, and tapping the button calls register.
 */
@Composable
private fun RegisterSheet(state: MemberListState, viewModel: MemberListViewModel) {
    FlexBottomSheet(
        onDismissRequest = viewModel::cancelRegister,
        title = "회원 등록",
        subtitle = "이름과 전화번호를 적어요",
    ) {
        Column(
            modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlexTextField(
                value = state.name,
                onValueChange = viewModel::setName,
                label = "이름",
                placeholder = "예: 홍길동",
                modifier = Modifier.fillMaxWidth(),
            )
            // KeyboardType.Phone only picks the keyboard layout. It does not stop other characters
            // from being entered.
            FlexTextField(
                value = state.phone,
                onValueChange = viewModel::setPhone,
                label = "전화번호 (선택)",
                placeholder = "01000000000",
                keyboardType = KeyboardType.Phone,
                modifier = Modifier.fillMaxWidth(),
            )

            // The banner appears only while formError is non-null. Its text always comes from
            // formError, but the tone is Warning when registerNotice is RegisterOutcome.HasPro and
            // Error in every other case.
            state.formError?.let { message ->
                InfoBanner(
                    text = message,
                    tone = if (state.registerNotice is RegisterOutcome.HasPro) BannerTone.Warning else BannerTone.Error,
                )
            }

            // state.saving is passed as the button's loading flag.
            FlexPrimaryButton(
                text = "등록",
                onClick = viewModel::register,
                loading = state.saving,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            )
        }
    }
}
