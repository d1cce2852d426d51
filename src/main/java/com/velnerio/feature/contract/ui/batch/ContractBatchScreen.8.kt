package com.velnerio.feature.contract.ui.batch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStatus

/** 편집기 상단 안내 — 현재 항목 상태(저장됨/제외/실패/분석 중/대기/계약서 아님)에 맞는 다음 행동을 알린다. */
@Composable
private fun EditorNotice(item: BatchItem) {
    // Branches are checked in order and only the first match shows, so a saved item always gets
    // the saved notice whatever its status. With no else branch, an item that matches none of them
    // shows no banner.
    when {
        // 이미 저장한 계약서는 목록에서 열어 고친다.
        item.savedId != null -> InfoBanner(
            "이미 저장한 계약서예요. 고치려면 계약서 목록에서 열어 주세요.",
            tone = BannerTone.Info,
        )
        item.status == BatchStatus.Skipped -> InfoBanner(
            "이 계약서는 저장하지 않아요. '다시 넣기'로 되돌릴 수 있어요.",
            tone = BannerTone.Info,
        )
        // Falls back to a generic title when the item carries no failure.
        item.status == BatchStatus.Failed -> InfoBanner(
            body = "다시 분석하거나, 표를 눌러 직접 입력해 주세요.",
            tone = BannerTone.Warning,
            title = item.failure?.title ?: "읽지 못했어요",
        )
        item.status == BatchStatus.Running -> InfoBanner(
            body = "${item.stage.label}… 잠시만 기다려 주세요.",
            tone = BannerTone.Info,
        )
        item.status == BatchStatus.Queued -> InfoBanner(
            "앞의 계약서를 읽은 다음 차례로 읽어요.",
            tone = BannerTone.Info,
        )
        // Reached only when the item is not saved, skipped, failed, running or queued.
        item.analyzed && !item.looksLikeContract -> InfoBanner(
            body = "입회신청서가 아닌 것 같아요. 다른 서류라면 이 계약서를 빼 주세요.",
            tone = BannerTone.Warning,
            title = "계약서가 맞나요?",
        )
    }
}

/** 분석 중 표 자리에 항목 이름과 회색 막대를 깔아 두어 어떤 항목이 채워질지 미리 보여 준다. */
@Composable
internal fun ReadingSkeleton() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = FlexV3.cardPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // One row per field in declaration order, so the placeholder lists every field the table
        // will fill.
        ContractField.entries.forEach { field ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed label width makes every bar start at the same x.
                Text(field.label, Modifier.width(96.dp), style = MaterialTheme.typography.bodyMedium, color = FlexColors.grey500)
                SkeletonBlock(width = 140.dp, height = 18.dp)
            }
        }
    }
}
