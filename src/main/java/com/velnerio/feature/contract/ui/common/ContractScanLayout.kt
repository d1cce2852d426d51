package com.velnerio.feature.contract.ui.common

import com.velnerio.core.common.NormRect
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.scan.CroppedRegionImage
import com.velnerio.core.scan.ZoomableImage
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.isWideLayout
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3

/** 사이드바이사이드 가능한 최소 폭. 미치지 못하면 세로 스크롤 흐름으로 폴백. */
private val SideBySideMinWidth = 640.dp

/**
 * 스캔 + 1열 정보표로 짜는 공용 스캐폴드.
 *
 *  - 태블릿(`isWideLayout()` && 충분한 폭): 좌측 스캔 원본 / 우측 **1열** 정보표 (각각 독립 스크롤),
 *  - 폰(또는 폭 부족): 스캔(축소 카드 + 탭→전체 화면 확대) 위, 1열 정보표 아래의 세로 스크롤 흐름.
 *
 * 사이드바이사이드 기준을 "태블릿 여부"만이 아니라 **가용 폭**으로도 한 번 더 거른다 —
 * 충분히 넓을 때만 두 열 배치를 쓰고, 그렇지 않으면 세로 스택(top→스캔 카드→정보표(content)→footer)으로 폴백한다.
 *
 * @param imagePath      스캔 이미지 로컬 경로
 * @param imageAvailable 스캔 이미지 사용 가능 여부 (false면 "사진 없음" 표시)
 * @param onOpenViewer   이미지 탭 → 전체 화면 뷰어 열기 콜백
 * @param top            정보표 위 영역
 * @param scanActions    스캔 이미지 아래 버튼 행 (태블릿에서는 별도 카드)
 * @param footer         정보표 카드 아래 영역
 * @param content        1열 정보표 카드 본문
 */
@Composable
fun ScanAndTableLayout(
    imagePath: String?,
    imageAvailable: Boolean,
    onOpenViewer: () -> Unit,
    innerPadding: PaddingValues,
    modifier: Modifier = Modifier,
    /** false면 스캔 영역(WideScanPane/ScanPreviewCard) 자체를 안 그린다. */
    showScan: Boolean = true,
    top: (@Composable ColumnScope.() -> Unit)? = null,
    scanActions: (@Composable () -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val gutter = FlexV3.screenGutter
    val isTablet = isWideLayout()

    // Padding is applied before BoxWithConstraints measures, so maxWidth excludes innerPadding. A
    // 700dp screen with 40dp of total horizontal padding is checked as 660dp.
    BoxWithConstraints(modifier.fillMaxSize().padding(innerPadding)) {
        // Two columns need all three conditions. When showScan is false, the vertical stack is
        // always used, even on a wide tablet.
        val useSideBySide = showScan && isTablet && maxWidth >= SideBySideMinWidth
        if (useSideBySide) {
            // ── 태블릿: 좌측 스캔 / 우측 1열 정보표 (둘 다 독립 스크롤) ──
            Row(Modifier.fillMaxSize()) {
                // 좌: 스캔 원본.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = gutter, end = gutter / 2, top = 8.dp, bottom = 16.dp),
                ) {
                    // A path is passed only when imageAvailable is true. Otherwise the pane shows
                    // the missing-scan placeholder even if imagePath is set.
                    WideScanPane(
                        imagePath = if (imageAvailable) imagePath else null,
                        onOpenViewer = onOpenViewer,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // 우: 카드 열 (독립 스크롤, 카드 사이 간격 유지).
                // top → scanActions(카드) → 정보표(content) → footer 순으로 쌓는다.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = gutter / 2,
                            end = gutter,
                            top = 8.dp,
                            bottom = 32.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // top gets its own spacedBy column so its children sit cardGap apart, matching
                    // the spacing between cards in the outer column.
                    top?.let { Column(verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap), horizontalAlignment = Alignment.Start) { it() } }
                    // In the wide layout, the scan pane has no room for buttons, so scanActions
                    // get a separate card at the top of the right column.
                    scanActions?.let {
                        FlexCard(
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        ) { it() }
                    }
                    TableCard(content)
                    // Footer children are stacked with no gap between them. The footer as a whole
                    // is still cardGap below the table because of the outer column's spacing.
                    footer?.let { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { it() } }
                }
            }
        } else {
            // ── 폰 또는 폭 부족: 세로 스크롤 스택 (top → 스캔 → 정보표 → footer) ──
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The outer column fills the screen and scrolls. This inner column caps the
                // content width, so the whole screen width scrolls while the cards stay narrow.
                Column(
                    modifier = Modifier
                        .contentMaxWidth()
                        .padding(start = gutter, end = gutter, top = 8.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    top?.let { Column(verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap), horizontalAlignment = Alignment.Start) { it() } }
                    // 스캔 카드: 이미지 + 액션을 한 카드로.
                    if (showScan) {
                        FlexCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
                            ScanPreviewCard(if (imageAvailable) imagePath else null, onOpenViewer)
                            // Here scanActions live inside the scan card, so when showScan is
                            // false they are never drawn.
                            if (scanActions != null) {
                                Spacer(Modifier.height(4.dp))
                                scanActions()
                            }
                        }
                    }
                    TableCard(content)
                    footer?.let { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { it() } }
                }
            }
        }
    }
}

@Composable
private fun TableCard(content: @Composable ColumnScope.() -> Unit) {
    // There is no horizontal padding, so table rows can reach the card edges. TableHeader supplies
    // its own cardPadding.
    FlexCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 0.dp, end = 0.dp, top = 8.dp, bottom = 12.dp),
        content = content,
    )
}

/**
 * 폰/세로 스택용 스캔 카드 내부 본문 — 스캔 스냅샷(탭 → 전체 화면 확대 뷰).
 * 이미지가 없으면 [MissingScan]을 보여 준다.
 */
@Composable
fun ScanPreviewCard(imagePath: String?, onOpenViewer: () -> Unit, modifier: Modifier = Modifier, maxHeight: Dp = 560.dp) {
    // The preview sits in a scrolling column with no height bound, so the placeholder gets a fixed
    // 160dp height instead of filling.
    if (imagePath == null) { MissingScan(modifier.fillMaxWidth().height(160.dp)); return }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .flexClickable(onOpenViewer, shape = FlexShapeTokens.innerTile, onClickLabel = "스캔 크게 보기"),
    ) {
        CroppedRegionImage(
            imagePath = imagePath,
            region = NormRect.FULL,
            contentDescription = "계약서 스캔 이미지",
            minHeight = 200.dp,
            maxHeight = maxHeight,
            modifier = Modifier.fillMaxWidth(),
        )
        // This pill has no click handler. Taps on it reach the enclosing Box, which opens the
        // viewer for any tap on the preview.
        ZoomPill(Modifier.align(Alignment.BottomEnd).padding(12.dp))
    }
}

/**
 * 와이드 폭 좌측 패널 — 원본 스캔을 패널 가득 띄우고 두 손가락 확대([ZoomableImage])를 얹는다.
 * 더블탭이나 모서리 pill 탭으로 전체 화면 뷰어를 연다.
 */
@Composable
private fun WideScanPane(imagePath: String?, onOpenViewer: () -> Unit, modifier: Modifier = Modifier) {
    // The placeholder takes the caller's modifier and fills the whole pane.
    if (imagePath == null) { MissingScan(modifier); return }
    Box(
        modifier
            .clip(FlexShapeTokens.innerTile)
            .background(FlexColors.grey50),
    ) {
        ZoomableImage(
            imagePath = imagePath,
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentDescription = "계약서 스캔 이미지 (두 손가락으로 확대)",
            onTap = onOpenViewer,
        )
        // In the wide pane, the image is not tap-clickable. Only a double tap or a tap on the pill
        // opens the viewer.
        ZoomPill(
            Modifier.align(Alignment.BottomEnd).padding(12.dp)
                .flexClickable(onOpenViewer, shape = FlexShapeTokens.pill, onClickLabel = "스캔 크게 보기"),
        )
    }
}

/** "크게 보기" 플로팅 pill — 라벨+아이콘을 알약으로 감싸고, 탭 처리는 호출부가 붙인다. */
@Composable
private fun ZoomPill(modifier: Modifier = Modifier) {
    // The shadow comes before clip so it draws outside the pill shape instead of being cut off.
    Row(
        modifier
            .shadow(4.dp, FlexShapeTokens.pill, ambientColor = FlexColors.shadow, spotColor = FlexColors.shadow)
            .clip(FlexShapeTokens.pill)
            .background(FlexColors.white)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with no content description. The text label beside it carries
        // the meaning.
        Icon(Icons.Rounded.ZoomOutMap, null, Modifier.size(16.dp), tint = FlexColors.grey700)
        Spacer(Modifier.width(6.dp))
        Text("크게 보기", color = FlexColors.grey700, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun MissingScan(modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(FlexShapeTokens.innerTile)
            .background(FlexColors.grey50)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.BrokenImage, null, Modifier.size(32.dp), tint = FlexColors.grey400)
        Spacer(Modifier.height(8.dp))
        Text("스캔 이미지를 찾을 수 없어요", color = FlexColors.grey600, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 정보표 카드 상단 공용 헤더 — [title] 행(+[trailing] 컨트롤)과 그 아래 [caption].
 * 폭을 채우고 좌측부터 정렬한다.
 */
@Composable
fun TableHeader(title: String, modifier: Modifier = Modifier, caption: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Column(modifier.fillMaxWidth().padding(start = FlexV3.cardPadding, end = FlexV3.cardPadding, top = 12.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all remaining width, which pushes trailing to the end of
            // the row.
            Text(title, color = FlexColors.grey900, style = FlexV3.cardTitle, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        // A null or blank caption hides both the caption text and its spacer.
        if (!caption.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(caption, color = FlexColors.grey500, style = MaterialTheme.typography.bodySmall)
        }
    }
}
