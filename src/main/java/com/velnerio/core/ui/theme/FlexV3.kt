package com.velnerio.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * V3 레이아웃 기초 토큰.
 *
 * 화면에서 공통으로 쓰는 dp 값, 색 역할, 타이포 역할을 이름 있는 토큰으로 모아 둔다.
 */
object FlexV3 {
    // --- 레이아웃 거터 ---
    /** 화면 좌우 거터 */
    val screenGutter = 12.dp
    /** 카드 안쪽 텍스트 여백 */
    val textGutter = 20.dp
    /** 카드 사이 간격 */
    val cardGap = 10.dp

    // --- 카드 ---
    val cardRadius = 20.dp
    /**
     * Derived from cardRadius, so changing cardRadius also reshapes every card that uses
     * cardShape.
     */
    val cardShape = RoundedCornerShape(cardRadius)
    val cardPadding = 20.dp
    /**
     * Vertical padding is 2dp less than the 20dp horizontal cardPadding.
     */
    val cardPaddingVertical = 18.dp

    // --- 탭 헤더 ---
    /** 탭 헤더 묶음 높이 */
    val tabHeaderHeight = 56.dp
    /** 페이지 제목 위 간격 */
    val pageTitleTopGap = 8.dp

    // --- 메뉴 행 ---
    val menuRowHeight = 52.dp
    /** 메뉴 아이콘 컨테이너 크기 */
    val menuIconContainer = 32.dp
    /**
     * A 22dp icon in the 32dp menuIconContainer leaves 5dp on each side.
     */
    val menuIcon = 22.dp
    val menuIconRadius = 10.dp
    /** 액션 타일 아이콘 크기 */
    val actionIcon = 32.dp

    // --- 서비스 스큐어클 ---
    val serviceSquircle = 52.dp
    /**
     * A 30dp icon in the 52dp serviceSquircle leaves 11dp on each side.
     */
    val serviceIcon = 30.dp
    val serviceSquircleRadius = 16.dp
    val serviceLabelGap = 8.dp
    val serviceRowGap = 20.dp

    // --- pill ---
    val pillHeight = 32.dp
    /**
     * 10dp is less than half of the 32dp pillHeight, so the ends stay rounded corners rather than
     * a full semicircle like FlexShapes.small.
     */
    val pillRadius = 10.dp
    val pillPadding = 12.dp

    // --- 칩/탭 ---
    val chipHeight = 36.dp

    // --- 하단 네비 ---
    val bottomBarHeight = 58.dp
    val bottomBarIcon = 24.dp
    val bottomBarRadius = 20.dp
    val bottomBarPadding = 14.dp
    val railWidth = 88.dp

    // --- 색 역할 ---
    /** 탭 구분 hairline */
    val barHairline = Color(0xFFEBEDF0)
    /** 탭 라벨 비활성 — grey700 */
    val tabContent = FlexColors.grey700
    /** 탭 라벨 선택 — grey900 */
    val tabContentSelected = FlexColors.grey900
    /** 타일 파스텔 틴트 */
    val tintYellow = Color(0xFFFFF6DA)
    val tintMint = Color(0xFFE2F6F2)
    val tintPink = Color(0xFFFDECEE)

    // --- 타이포 역할 ---
    val pageTitle = v3Text(24, 32, FontWeight.Bold, tight = true)
    /**
     * Tight spacing scales with font size: -0.02em at 20sp is -0.4sp, and at 24sp it is -0.48sp.
     */
    val tabHeaderTitle = v3Text(20, 28, FontWeight.Bold, tight = true)
    val headerLink = v3Text(15, 22, FontWeight.Medium)
    val cardLabel = v3Text(15, 22, FontWeight.SemiBold)
    val cardTitle = v3Text(18, 26, FontWeight.Bold)
    val menuTitle = v3Text(17, 24, FontWeight.Medium)
    val menuTrailing = v3Text(14, 20, FontWeight.Normal)
    val serviceLabel = v3Text(13, 18, FontWeight.Medium)
    val tabLabel = v3Text(12, 16, FontWeight.Medium)
    val pillLabel = v3Text(14, 20, FontWeight.SemiBold)

    /** Pretendard 기반 V3 텍스트 스타일. [tight]면 자간을 -0.02em으로 좁힌다. */
    private fun v3Text(size: Int, line: Int, weight: FontWeight, tight: Boolean = false) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = Pretendard,
        letterSpacing = if (tight) (-0.02).em else 0.sp,
        lineHeight = line.sp,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
        lineBreak = KoreanLineBreak,
    )
}
