/*
 * Renders the phone-to-server migration flow as a Compose screen driven by MigrationViewModel's
 * state flow. One `when` over MigrationUi picks the body and a second picks the bottom bar, so
 * each state gets matching content and buttons. Every user action calls straight into a view model
 * method, while one-shot messages from the view model's message flow are shown in a snackbar and
 * then consumed. Two confirm sheets can sit on top: one opened by the Intro state's serverWarning,
 * and one opened by a local flag set from the Compare bar. The helpers below format the counts and
 * the three-column phone/server comparison rows.
 */
package com.velnerio.feature.migration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexListRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonPage
import com.velnerio.core.ui.theme.FlexColors

/**
 * The fixed warning line shown when the server already holds records.
 */
const val SERVER_HAS_DATA_WARNING =
    "서버에 이미 기록이 있어요. 연습용 서버가 아니면 멈추세요."

@Composable
fun MigrationScreen(
    viewModel: MigrationViewModel,
    onBack: () -> Unit,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so state changes made
    // in the background are seen on return.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // remember keeps the same host across recompositions, so a snackbar being shown is not lost
    // when state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    // The second confirm sheet is driven by this local flag rather than by the view model, and
    // rememberSaveable keeps it open across configuration changes.
    var confirming by rememberSaveable { mutableStateOf(false) }

    // consumeMessage runs only after showSnackbar returns. If message changes while a snackbar is
    // up, this effect is cancelled and restarted with the new value, so the earlier message is not
    // consumed by this block.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }

    FlexPage(
        title = "이 폰의 기록을 서버로 옮기기",
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        bottomBar = {
            when (val p = uiState) {
                is MigrationUi.Intro -> FlexBottomActionBar {
                    // The button only unlocks once the phone has records to upload.
                    val canMigrate = !isEmpty(p.summary)
                    // The label switches to the resume wording when p.resumable is set, and
                    // p.starting shows a spinner on the button. With an empty summary the button
                    // stays disabled.
                    FlexPrimaryButton(
                        text = if (p.resumable) "이어서 하기" else "옮기기 시작",
                        onClick = viewModel::start,
                        modifier = Modifier.weight(1f),
                        enabled = canMigrate,
                        loading = p.starting,
                    )
                }

                is MigrationUi.Compare -> FlexBottomActionBar {
                    // When every row matches there is a single confirm button that calls confirm
                    // directly, with no extra sheet.
                    if (p.allSame) {
                        FlexPrimaryButton(
                            text = "확인했어요",
                            onClick = viewModel::confirm,
                            modifier = Modifier.weight(1f),
                            loading = p.busy,
                        )
                    } else {
                        // Redo appears only when p.canRedo is set, and it is disabled while
                        // p.busy, so it cannot be pressed during another request.
                        if (p.canRedo) {
                            FlexSecondaryButton(
                                text = "다시 옮기기",
                                onClick = viewModel::redo,
                                modifier = Modifier.weight(1f),
                                enabled = !p.busy,
                            )
                            // The spacer is placed only when the redo button precedes the primary
                            // button.
                            Spacer(Modifier.width(8.dp))
                        }
                        // This does not confirm directly. It sets `confirming`, which opens the
                        // sheet at the bottom of this function, and that sheet makes the actual
                        // confirm call.
                        FlexPrimaryButton(
                            text = "그래도 확인",
                            onClick = { confirming = true },
                            modifier = Modifier.weight(1f),
                            loading = p.busy,
                        )
                    }
                }

                is MigrationUi.Failed -> if (p.canResume) {
                    // A Failed state without canResume shows no bar, so the only way forward is
                    // the failure view's retry.
                    FlexBottomActionBar {
                        FlexPrimaryButton(
                            text = "이어서 하기",
                            onClick = viewModel::start,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // Close just calls onBack. Reading and Uploading reach the else branch and show no
                // bar at all.
                MigrationUi.Done -> FlexBottomActionBar {
                    FlexPrimaryButton(text = "닫기", onClick = onBack, modifier = Modifier.weight(1f))
                }

                else -> Unit
            }
        },
    ) {
        // The body for each state. Failed retries through start when canResume is set, otherwise
        // through open, which mirrors the bottom bar offering start only in the resumable case.
        when (val p = uiState) {
            MigrationUi.Reading -> FlexSkeletonPage()
            is MigrationUi.Intro -> IntroContent(p)
            is MigrationUi.Uploading -> UploadingContent(p)
            is MigrationUi.Compare -> CompareContent(p)
            MigrationUi.Done -> DoneContent()
            is MigrationUi.Failed -> FlexFailureView(
                failure = FlexFailure(message = p.message, offline = p.offline),
                onRetry = if (p.canResume) viewModel::start else viewModel::open,
            )
        }
    }

    // The server-has-data dialog only opens from the Intro state.
    val intro = uiState as? MigrationUi.Intro
    // There is no local flag for this sheet. It stays open for as long as the state is Intro with
    // a non-null serverWarning, so closing it depends on continueAnyway or stopAtWarning changing
    // the state.
    val serverDataWarning = intro?.serverWarning
    if (serverDataWarning != null) {
        // The message is the fixed warning plus the count line. The filter drops the count line
        // when it is blank, so no stray newline is added; for example, members 3 and everything
        // else 0 gives the warning, a newline, then "서버에 있는 것: 회원 3명".
        FlexConfirmSheet(
            title = "서버에 이미 기록이 있어요",
            message = listOf(SERVER_HAS_DATA_WARNING, serverHasDataLine(serverDataWarning))
                .filter { it.isNotEmpty() }
                .joinToString("\n"),
            confirmText = "계속",
            onConfirm = viewModel::continueAnyway,
            onDismiss = viewModel::stopAtWarning,
            dismissText = "멈추기",
        )
    }

    // The flag is cleared before confirm is called, and it is also cleared on dismiss, so the
    // sheet never reopens unless the bar button is pressed again.
    if (confirming) {
        FlexConfirmSheet(
            title = "다른 줄이 있어도 확인할까요?",
            message = "확인하면 이 옮기기는 끝나고 다시 할 수 없어요.",
            confirmText = "그래도 확인",
            onConfirm = {
                confirming = false
                viewModel.confirm()
            },
            onDismiss = { confirming = false },
        )
    }
}

/**
 * The second warning line summarizing what the server already holds, or blank
 * when every count is zero.
 */
fun serverHasDataLine(counts: ServerHasData): String {
    // Each count above zero becomes a labelled part, and zero or negative counts are skipped. For
    // example, members 2 and stockRows 5 with the other counts at 0 give "회원 2명 · 재고 현황 5줄".
    val parts = listOfNotNull(
        counts.members.takeIf { it > 0 }?.let { "회원 ${it}명" },
        counts.contracts.takeIf { it > 0 }?.let { "계약 ${it}건" },
        counts.inventoryRecords.takeIf { it > 0 }?.let { "재고 기록 ${it}건" },
        counts.stockRows.takeIf { it > 0 }?.let { "재고 현황 ${it}줄" },
    )
    // An empty result here is what the sheet's isNotEmpty filter removes.
    return if (parts.isEmpty()) "" else "서버에 있는 것: ${parts.joinToString(" · ")}"
}

/**
 * Photos count too, so a phone holding only photos is not empty and still enables the start
 * button.
 */
private fun isEmpty(summary: PhoneSummary): Boolean =
    summary.members == 0L &&
        summary.contracts == 0L &&
        summary.inventoryRecords == 0L &&
        summary.stockRows == 0L &&
        summary.photos == 0L

@Composable
private fun IntroContent(intro: MigrationUi.Intro) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The heading text uses the same isEmpty test that gates the start button, so the text and
        // the button state always agree.
        Text(
            text = if (isEmpty(intro.summary)) {
                "이 폰에는 옮길 기록이 없어요."
            } else {
                "이 폰에 있는 기록을 서버로 옮겨요."
            },
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleMedium,
        )

        // All five counts are listed, including zeros, unlike serverHasDataLine, which omits zero
        // counts.
        FlexGroupCard(title = "옮길 것") {
            FlexListRow(title = "회원", trailingTitle = "${intro.summary.members}명")
            FlexListRow(title = "계약", trailingTitle = "${intro.summary.contracts}건")
            FlexListRow(
                title = "재고 기록",
                trailingTitle = "${intro.summary.inventoryRecords}건",
            )
            FlexListRow(
                title = "재고 현황",
                trailingTitle = "${intro.summary.stockRows}줄",
            )
            FlexListRow(title = "사진", trailingTitle = "${intro.summary.photos}장")
        }

        Text(
            text = "폰의 원래 기록은 그대로 남아요(90일).",
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Advisory only.
        if (intro.serverHasData) {
            // This badge follows intro.serverHasData, which is separate from the serverWarning
            // that opens the sheet. Nothing in this file ties the two values together.
            FlexBadge(
                text = SERVER_HAS_DATA_WARNING,
                tone = BannerTone.Warning,
            )
        }
    }
}

@Composable
private fun UploadingContent(uploading: MigrationUi.Uploading) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "${uploading.step.label} 올리는 중",
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleMedium,
        )
        // The progress lambda reads uploading.fraction when drawn. The text below shows done and
        // total separately, so it does not depend on fraction.
        LinearProgressIndicator(
            progress = { uploading.fraction },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = "${uploading.done} / ${uploading.total}",
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
        )

        FlexGroupCard {
            // rank is a step's position relative to the current step. With entries A, B, C and
            // current B, A gets -1 and shows the finished label, B gets 0 and shows uploading, and
            // C gets 1 and shows waiting.
            MigrationStep.entries.forEach { step ->
                val rank =
                    MigrationStep.entries.indexOf(step) -
                        MigrationStep.entries.indexOf(uploading.step)
                FlexListRow(
                    title = step.label,
                    trailingTitle = when {
                        rank < 0 -> "끝"
                        rank == 0 -> "올리는 중"
                        else -> "기다리는 중"
                    },
                )
            }
        }

        Text(
            text = "화면을 나가도 다시 들어오면 이어서 해요.",
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun CompareContent(compare: MigrationUi.Compare) {
    // Expandable-section state; a tap toggles, the default is collapsed.
    var stockExpanded by rememberSaveable { mutableStateOf(false) }
    var serverOnlyExpanded by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = if (compare.allSame) {
                "폰과 서버가 모두 같아요."
            } else {
                "다른 줄이 있어요. 빨간 줄을 확인해 주세요."
            },
            color = if (compare.allSame) FlexColors.grey900 else FlexColors.red500,
            style = MaterialTheme.typography.titleMedium,
        )

        // Main comparison table. Each row's own same flag picks its colour and weight in
        // CompareLine.
        FlexGroupCard {
            CompareHeader()
            compare.rows.forEach { row ->
                CompareLine(row.label, row.phone, row.server, row.same)
            }
        }

        // Extra rows are always drawn as differing (same = false), because the server reports them
        // only as mismatches.
        if (compare.extraRows.isNotEmpty()) {
            FlexGroupCard(title = "서버가 더 찾은 다른 줄") {
                CompareHeader()
                compare.extraRows.forEach { row ->
                    CompareLine(row.label, row.phone, row.server, same = false)
                }
            }
        }

        if (compare.notes.isNotEmpty()) {
            FlexGroupCard(title = "알아 두세요") {
                compare.notes.forEach { note ->
                    Text(
                        text = note,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        color = FlexColors.grey900,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Items already on the server before the migration; collapsed until
        // the header is tapped.
        if (compare.serverOnly.isNotEmpty() || compare.serverOnlyCount > 0) {
            // The card appears if either the list has entries or serverOnlyCount is positive. The
            // count line shows serverOnlyCount rather than the list size, so the two numbers may
            // differ.
            FlexGroupCard(
                title = "옮기기 전부터 서버에 있던 품목",
                onClick = { serverOnlyExpanded = !serverOnlyExpanded },
            ) {
                // The count line always shows; the list appears only when expanded.
                FlexListRow(
                    title = "${compare.serverOnlyCount}개 · 다른 줄이 아니에요",
                    trailingTitle = if (serverOnlyExpanded) "접기" else "펼쳐 보기",
                )
                // When expanded, each line shows its label and quantity as a plain row rather than
                // a three-column comparison.
                if (serverOnlyExpanded) {
                    compare.serverOnly.forEach { line ->
                        FlexListRow(title = line.label, trailingTitle = line.quantity)
                    }
                }
            }
        }

        // Stock differences: a count line, the diff list collapsed by default.
        if (compare.stockDiffs.isNotEmpty()) {
            FlexGroupCard(
                title = "재고 현황",
                onClick = { stockExpanded = !stockExpanded },
            ) {
                // Unlike the server-only card, this count comes from the list size.
                FlexListRow(
                    title = "다른 품목 ${compare.stockDiffs.size}개",
                    trailingTitle = if (stockExpanded) "접기" else "펼쳐 보기",
                )
                if (stockExpanded) {
                    // The column header is drawn only when expanded, so the collapsed card shows
                    // just the count line.
                    CompareHeader()
                    compare.stockDiffs.forEach { row ->
                        CompareLine(row.label, row.phone, row.server, same = false)
                    }
                }
            }
        }

        // This note appears exactly when rows differ and the redo button is hidden in the bottom
        // bar, so the conditions must stay in sync.
        if (!compare.allSame && !compare.canRedo) {
            // Explains why the redo button is missing.
            Text(
                text = "옮긴 기록을 벌써 쓰고 있어서 다시 옮길 수 없어요. 다른 줄이 괜찮으면 '그래도 확인'을 눌러 주세요.",
                color = FlexColors.grey500,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Informational: how many items the server would derive differently
        // when recalculating from the records.
        if (compare.rebuildDiffCount > 0) {
            // Shown only when rebuildDiffCount is positive. It does not affect allSame or the
            // bottom bar buttons.
            Text(
                text = "참고: 서버가 기록으로 다시 계산하면 ${compare.rebuildDiffCount}개 품목이 달라요. 폰에서 손으로 고친 품목이면 정상이에요.",
                color = FlexColors.grey500,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun CompareHeader() {
    // The 1.4 : 1 : 1 weights match the ones in CompareLine so the header lines up with the rows.
    // Changing one of them means changing both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            text = "항목",
            modifier = Modifier.weight(1.4f),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = "폰",
            modifier = Modifier.weight(1f),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = "서버",
            modifier = Modifier.weight(1f),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun CompareLine(label: String, phone: String, server: String, same: Boolean) {
    // A differing row turns all three cells red and bolds the label, so mismatches stand out even
    // inside the collapsed sections once they are expanded.
    val color = if (same) FlexColors.grey900 else FlexColors.red500
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1.4f),
            color = color,
            fontWeight = if (same) FontWeight.Normal else FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = phone,
            modifier = Modifier.weight(1f),
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = server,
            modifier = Modifier.weight(1f),
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun DoneContent() {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Shown after confirm succeeds. The bottom bar's close button is this state's only exit
        // apart from back.
        Text(
            text = "옮기기를 마쳤어요.",
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "이제 서버의 기록을 써요. 폰의 원래 기록은 90일 동안 그대로 남아요.",
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
