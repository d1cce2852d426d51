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
    val ScreenGutter = 12.dp
    /** 카드 안쪽 텍스트 여백 */
    val TextGutter = 20.dp
    /** 카드 사이 간격 */
    val CardGap = 10.dp

    // --- 카드 ---
    val CardRadius = 20.dp
    /**
     * Derived from CardRadius, so changing CardRadius also reshapes every card that uses
     * CardShape.
     */
    val CardShape = RoundedCornerShape(CardRadius)
    val CardPadding = 20.dp
    /**
     * Vertical padding is 2dp less than the 20dp horizontal CardPadding.
     */
    val CardPaddingVertical = 18.dp

    // --- 탭 헤더 ---
    /** 탭 헤더 묶음 높이 */
    val TabHeaderHeight = 56.dp
    /** 페이지 제목 위 간격 */
    val PageTitleTopGap = 8.dp

    // --- 메뉴 행 ---
    val MenuRowHeight = 52.dp
    /** 메뉴 아이콘 컨테이너 크기 */
    val MenuIconContainer = 32.dp
    /**
     * A 22dp icon in the 32dp MenuIconContainer leaves 5dp on each side.
     */
    val MenuIcon = 22.dp
    val MenuIconRadius = 10.dp
    /** 액션 타일 아이콘 크기 */
    val ActionIcon = 32.dp

    // --- 서비스 스큐어클 ---
    val ServiceSquircle = 52.dp
    /**
     * A 30dp icon in the 52dp ServiceSquircle leaves 11dp on each side.
     */
    val ServiceIcon = 30.dp
    val ServiceSquircleRadius = 16.dp
    val ServiceLabelGap = 8.dp
    val ServiceRowGap = 20.dp

    // --- pill ---
    val PillHeight = 32.dp
    /**
     * 10dp is less than half of the 32dp PillHeight, so the ends stay rounded corners rather than
     * a full semicircle like FlexShapes.small.
     */
    val PillRadius = 10.dp
    val PillPadding = 12.dp

    // --- 칩/탭 ---
    val ChipHeight = 36.dp

    // --- 하단 네비 ---
    val BottomBarHeight = 58.dp
    val BottomBarIcon = 24.dp
    val BottomBarRadius = 20.dp
    val BottomBarPadding = 14.dp
    val RailWidth = 88.dp

    // --- 색 역할 ---
    /** 탭 구분 hairline */
    val BarHairline = Color(0xFFEBEDF0)
    /** 탭 라벨 비활성 — grey700 */
    val TabContent = FlexColors.Grey700
    /** 탭 라벨 선택 — grey900 */
    val TabContentSelected = FlexColors.Grey900
    /** 타일 파스텔 틴트 */
    val TintYellow = Color(0xFFFFF6DA)
    val TintMint = Color(0xFFE2F6F2)
    val TintPink = Color(0xFFFDECEE)

    // --- 타이포 역할 ---
    val PageTitle = v3Text(24, 32, FontWeight.Bold, tight = true)
    /**
     * Tight spacing scales with font size: -0.02em at 20sp is -0.4sp, and at 24sp it is -0.48sp.
     */
    val TabHeaderTitle = v3Text(20, 28, FontWeight.Bold, tight = true)
    val HeaderLink = v3Text(15, 22, FontWeight.Medium)
    val CardLabel = v3Text(15, 22, FontWeight.SemiBold)
    val CardTitle = v3Text(18, 26, FontWeight.Bold)
    val MenuTitle = v3Text(17, 24, FontWeight.Medium)
    val MenuTrailing = v3Text(14, 20, FontWeight.Normal)
    val ServiceLabel = v3Text(13, 18, FontWeight.Medium)
    val TabLabel = v3Text(12, 16, FontWeight.Medium)
    val PillLabel = v3Text(14, 20, FontWeight.SemiBold)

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
