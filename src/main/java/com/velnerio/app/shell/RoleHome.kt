package com.velnerio.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.velnerio.app.home.HomeBrandRow
import com.velnerio.app.home.HomeGreeting
import com.velnerio.app.home.HomeLogic
import com.velnerio.app.home.HomeStatusBarScrim
import com.velnerio.app.home.HomeContentMaxWidth
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.assistant.ui.VoiceAskCard
import kotlinx.coroutines.delay

// 당겨서 새로고침 스피너를 표시하는 시간.
private const val PULL_SPINNER_MILLIS = 700L

/**
 * 모드 홈 화면.
 *
 * 브랜드 행(우측 모드 전환 버튼)과 날짜 인사 뒤로 현재 모드의 홈 카드를 나열한다.
 * `draw`가 없는 카드는 음성 입력 카드로 그린다.
 *
 * **당겨서 새로고침**: 콘텐츠를 아래로 당기면 스피너가 뜨고 [onRefresh] 후 잠깐 뒤 사라진다.
 *
 * **하단 패딩 = 하단 인셋 + 어시스턴트 바 인셋 + 12dp**: 하단 `assistantBarInset`
 * 슬롯([com.velnerio.core.ui.navigation.LocalAssistantBarInset])만큼 마지막 카드를 띄운다.
 */
@Composable
fun RoleHomeScreen(
    state: ShellState.Ready,
    roles: List<RoleFeature>,
    snackbarHostState: SnackbarHostState,
    onOpen: (Any) -> Unit,
    onAskByVoice: () -> Unit,
    onSelectMode: (String) -> Unit,
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // 탭 재선택 시 맨 위로 복귀하는 데 쓰는 목록 상태.
    val listState = rememberLazyListState()
    val direction = LocalLayoutDirection.current
    val assistantBarInset = LocalAssistantBarInset.current

    // 홈에 (재)진입한 시각. 날짜 인사가 이 시각 기준이므로 ON_RESUME마다 갱신한다.
    val resumeTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The initial value covers first composition, and this handler keeps the time current on later
    // returns to the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        resumeTime.longValue = System.currentTimeMillis()
    }
    // 탭 재선택 → 맨 위로 스크롤.
    val onTabReselect = remember(listState) { suspend { listState.animateScrollToItem(0) } }
    OnTabReselect(onTabReselect)

    // The mode is read here so it can key the remember below, and a mode switch then rebuilds the
    // card list.
    val mode = state.mode
    // 모드나 역할 목록이 바뀔 때만 홈 카드를 다시 해석한다.
    val cards = remember(mode, roles) { RoleHomeCards.resolve(state.mode.homeCards, roles) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = { FlexTabBarSlot() },
        snackbarHost = { FlexSnackbarHost(snackbarHostState) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { innerPadding ->
        var refreshing by remember { mutableStateOf(false) }
        // The spinner always stays for exactly PULL_SPINNER_MILLIS, however long onRefresh takes.
        // Pulling again while it shows leaves the key true, so the delay does not restart;
        // resetting to false relaunches the effect, which then does nothing.
        LaunchedEffect(refreshing) { if (refreshing) { delay(PULL_SPINNER_MILLIS); refreshing = false } }
        FlexRefreshBox(
            refreshing = refreshing,
            onRefresh = { refreshing = true; onRefresh() },
            modifier = Modifier.fillMaxSize(),
            // 당김 스피너를 상단 패딩 아래에 띄운다.
            indicatorTopPadding = innerPadding.calculateTopPadding(),
        ) {
          val pad = PaddingValues(
              start = FlexV3.screenGutter,
              top = innerPadding.calculateTopPadding(),
              end = FlexV3.screenGutter,
              // 하단 인셋 + 어시스턴트 바 인셋 + 12dp.
              bottom = innerPadding.calculateBottomPadding() + assistantBarInset + 12.dp,
          )
          // The cap adds both gutters because contentPadding sits inside this width, which leaves
          // cards at most HomeContentMaxWidth wide.
          LazyColumn(
              modifier = Modifier
                  .fillMaxSize()
                  // innerPadding의 좌·우만 적용 — top/bottom은 위 contentPadding이 담당한다.
                  .padding(
                      start = innerPadding.calculateStartPadding(direction),
                      end = innerPadding.calculateEndPadding(direction),
                  )
                  .contentMaxWidth(HomeContentMaxWidth + FlexV3.screenGutter * 2),
              state = listState,
              contentPadding = pad,
              verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
          ) {
              // 브랜드 행 + 우측 모드 전환 스위처.
              item(key = "brand", contentType = "brand") {
                  HomeBrandRow { ModeSwitchButton(state = state, onSelect = onSelectMode) }
              }
              // 날짜 인사.
              item(key = "greeting", contentType = "greeting") {
                  // The label follows only resumeTime, so it stays on the same date while the
                  // screen stays resumed, such as past midnight, until the next ON_RESUME.
                  HomeGreeting(now = HomeLogic.seoulDateTime(resumeTime.longValue))
              }

              for (card in cards) {
                  // LazyColumn keys must be unique, so two cards with the same key would fail. The
                  // "card-" prefix keeps them apart from the "brand" and "greeting" keys.
                  item(key = "card-${card.key}", contentType = "card") {
                      // '음성 입력' 센티넬(draw == null).
                      val draw = card.draw
                      if (draw == null) {
                          // 모드별 질문 예시.
                          VoiceAskCard(onClick = onAskByVoice, examples = ShellLogic.assistantExamples(state.mode.key))
                      } else {
                          // Each card gets onOpen and decides for itself what to open.
                          draw(onOpen)
                      }
                  }
              }
          }
          // 목록 위 상단 스크림 — 상단 패딩 높이만큼 덮는다.
          HomeStatusBarScrim(
              height = innerPadding.calculateTopPadding(),
              modifier = Modifier.align(Alignment.TopCenter),
          )
        }
    }
}
