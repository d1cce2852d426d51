package com.velnerio.core.ui.navigation

import java.time.LocalDate

// 홈 "최근 활동" 한 행. 기능이 자기 데이터에서 만들어 넘긴다.
data class HomeRecentItem(
    val key: String,
    val title: String,
    val subtitle: String?,
    val amount: Long?,
    val date: LocalDate,
    val icon3d: Int,
    // 이 행을 탭했을 때 갈 화면의 route 객체
    val route: Any,
    val needsReview: Boolean = false,
)
