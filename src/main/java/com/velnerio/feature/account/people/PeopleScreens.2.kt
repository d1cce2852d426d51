/*
 * Renders the people management page, which shows loading placeholders, an error banner with
 * retry, pending role requests and registered users. PeopleRoute reads UI state from the view
 * model and keeps the request under review in local Compose state. Tapping a request opens a
 * review sheet. Its approve or reject actions go to the view model and then close the sheet.
 * PersonRow turns one user into a row that opens that user's detail by id.
 */
package com.velnerio.feature.account.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.common.AccountText

@Composable
private fun PeopleRoute(
    viewModel: PeopleViewModel,
    onOpenDetail: (String) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Holds the request whose review sheet is open, and null means no sheet. It is held with
    // remember, so it resets when this composable leaves composition.
    var deciding by remember { mutableStateOf<RoleRequest?>(null) }

    AccountPage(
        title = "가입 관리",
        onRefresh = viewModel::refresh,
    ) {
        // Skeletons appear only on a first load with no users. A refresh with users already loaded
        // keeps the existing content on screen.
        if (state.loading && state.users.isEmpty()) {
            FlexSkeletonCard(lines = 2)  // 승인 대기 자리
            FlexSkeletonCard(lines = 4)  // 사람 목록 자리
        } else {
            // The banner sits above whatever data is present instead of replacing it.
            state.error?.let { InfoBanner(it, tone = BannerTone.Warning, actionLabel = "다시 불러오기", onAction = viewModel::refresh) }

            // 승인 대기
            if (state.requests.isNotEmpty()) {
                FlexGroupCard(title = "승인 대기 ${state.requests.size}", titleStyle = FlexGroupTitleStyle.Bold) {
                    state.requests.forEach { request ->
                        val who = request.user?.name?.ifBlank { null } ?: "이름 없음"
                        // The label falls back to "이름 없음" when the user is null or the name is
                        // blank. The subtitle uses a non-blank note, or else the phone text. The
                        // pill is disabled while state.deciding is non-null.
                        FlexMenuRow(
                            label = who + " · " + AccountText.roleLabel(request.role) + " 신청",
                            subtitle = request.note?.ifBlank { null } ?: AccountText.phone(request.user?.phone),
                            iconRes = FlexImages.FlatMember,
                            onClick = { deciding = request },
                            trailing = {
                                FlexPillButton(
                                    text = "보기",
                                    onClick = { deciding = request },
                                    enabled = state.deciding == null,
                                    style = FlexPillStyle.Blue,
                                )
                            },
                        )
                    }
                }
            }

            // This depends only on users, so pending requests and the empty state can show
            // together.
            if (state.users.isEmpty()) {
                EmptyState(title = "아직 가입한 사람이 없어요", message = "앱에서 가입하면 여기에 보여요.", icon3dRes = FlexImages.Icon3dMember)
            } else {
                FlexGroupCard(title = "사람 ${state.users.size}명") {
                    state.users.forEach { user ->
                        PersonRow(user = user, onClick = { onOpenDetail(user.id) })
                    }
                }
            }
        }
    }

    // Each action clears deciding right after calling the view model, so the sheet closes without
    // waiting for the result.
    deciding?.let { request ->
        RequestReviewSheet(
            request = request,
            onApprove = { role ->
                viewModel.approve(request.id, role)
                deciding = null
            },
            onReject = {
                viewModel.reject(request.id)
                deciding = null
            },
            onDismiss = { deciding = null },
        )
    }
}

@Composable
private fun PersonRow(user: User, onClick: () -> Unit) {
    val name = user.name.ifBlank { "이름 없음" }
    // A blank loginId is dropped and any null part is skipped. With loginId "" the subtitle
    // becomes "roles · phone".
    val subtitle = listOfNotNull(user.loginId?.ifBlank { null }, AccountText.rolesText(user.roles), AccountText.phone(user.phone))
        .joinToString(" · ")
    // The badge appears only for suspended users.
    FlexMenuRow(
        label = name,
        subtitle = subtitle,
        iconRes = FlexImages.FlatMember,
        badge = if (user.isSuspended) "정지됨" else null,
        badgeColor = FlexColors.Red500,
        showChevron = true,
        onClick = onClick,
    )
}
