package com.velnerio.feature.contract.domain

import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.data.ContractRecord
import java.time.ZoneId

/**
 * 홈 ‘최근 기록’ 행 만들기.
 *
 * 계약 기록을 화면용 [HomeRecentItem]으로 바꾼다. 정렬은 [ContractRecord.newestFirst]를 쓴다.
 */
object ContractRecent {

    /** 최근 [limit]건(최신 먼저). 음수는 0으로 다뤄 빈 결과가 된다. */
    fun items(
        contracts: List<ContractRecord>,
        limit: Int,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<HomeRecentItem> = contracts
        .sortedWith(ContractRecord.newestFirst) // 최신 계약이 맨 위로
        .take(limit.coerceAtLeast(0)) // 보여줄 양만큼만 절단
        .map { record ->
            HomeRecentItem(
                key = "ct-${record.id}",
                title = if (record.name.isBlank()) "이름 없는 계약" else "${record.name} 님 계약",
                subtitle = subtitle(record),
                amount = record.amount,
                date = record.effectiveDate(zone),
                icon3d = FlexImages.flatContract,
                // 누르면 해당 계약 화면으로 간다.
                route = ContractHomeRoute(record.id),
            )
        }

    /** 행 라벨 한 줄 — [ContractRowText]가 캡·외-N·조인을 한다. */
    fun subtitle(record: ContractRecord): String? = ContractRowText.subtitle(record)
}
