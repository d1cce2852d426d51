/*
 * Shows the all-lessons page from the state that LessonsAllViewModel publishes, inside a FlexPage
 * that owns the snackbar host. The when block picks exactly one body: a skeleton while loading, a
 * failure view whose retry calls the view model's load, an empty state when there are no pros, or
 * a card with one row per pro. Tapping a row passes that row's ProInfo to onOpenPro, so the caller
 * decides where navigation goes.
 */
package com.velnerio.feature.lesson.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexSkeletonPage
import com.velnerio.feature.lesson.ProInfo

/** 레슨 전체 화면. 프로 목록을 카드에 보여 주고, 고른 프로는 onOpenPro로 넘긴다. */
@Composable
fun LessonsAllScreen(
    viewModel: LessonsAllViewModel,
    onBack: () -> Unit,
    onOpenPro: (ProInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so state updates are only observed while the screen is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    FlexPage(
        title = "레슨 전체",
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        modifier = modifier,
        subtitle = "프로를 고르면 그 프로의 일정이 보여요",
    ) {
        // The branch order matters: loading wins over everything, so a retry, which sets loading
        // and clears failure, shows the skeleton even when an older pro list is still in the
        // state.
        when {
            state.loading -> {
                FlexSkeletonPage(Modifier.fillMaxWidth())
            }

            state.failure != null -> {
                // The state is a delegated property and cannot be smart-cast, which is why the
                // non-null assertion is used after the null check; remember keyed on viewModel
                // keeps one retry reference across recompositions.
                FlexFailureView(failure = state.failure!!, onRetry = remember(viewModel) { viewModel::load })
            }

            state.pros.isEmpty() -> {
                EmptyState(
                    title = "프로가 아직 없어요",
                    message = "프로 역할을 가진 사람이 생기면 여기에 나와요.",
                    icon3d = FlexImages.flatEmpty,
                )
            }

            else -> {
                FlexGroupCard(
                    contentPadding = PaddingValues(vertical = 4.dp),
                ) {
                    state.pros.forEach { pro ->
                        val name = pro.name.ifBlank { "이름 없음" }
                        // For example, memberCount 3 with accepting false gives "회원 3명 · 예약 안 받는
                        // 중", and with accepting true it gives only "회원 3명".
                        val desc = "회원 ${pro.memberCount}명" + if (pro.accepting) "" else " · 예약 안 받는 중"
                        FlexMenuRow(
                            title = name,
                            subtitle = desc,
                            icon3d = FlexImages.flatMember,
                            onClick = remember(onOpenPro, pro) { { onOpenPro(pro) } },
                            showChevron = true,
                        )
                    }
                }
            }
        }
    }
}
