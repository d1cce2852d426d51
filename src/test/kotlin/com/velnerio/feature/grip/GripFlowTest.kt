package com.velnerio.feature.grip

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.velnerio.core.ui.theme.FlexTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The grip jobs through GripFeature's own graph: quiz to offline result, and the price list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class GripFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private fun start(route: Any) {
        compose.setContent {
            FlexTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = route) { GripFeature().registerGraph(this, nav) }
            }
        }
    }

    private fun tap(text: String) {
        runCatching { compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { compose.onRoot().printToLog("GRIPTREE"); throw it }
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test
    fun quizAnswersLeadToRankedResult() {
        start(GripHomeRoute)
        tap("추천 시작")
        tap("드라이버·우드·아이언 등")
        tap("큰 편")
        tap("땀이 많거나 비 오는 날도 자주 쳐요")
        tap("탄탄하고 비틀림 적은 느낌")
        tap("표준")
        tap("특별히 없음")
        tap("다음")
        tap("3만원 이하")
        tap("추천 결과 보기")

        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1순위")).fetchSemanticsNodes().isNotEmpty() }
        // Wet grip + firm feel within 30,000 won: the S-torque (anti-twist, non-slip) leads.
        compose.onNodeWithText("S토크").assertExists()
    }

    @Test
    fun priceListSearchOpensDetailSheet() {
        start(GripCatalogSearchRoute)
        compose.waitForIdle()
        compose.onNodeWithText("모델·제조사·특징·가격으로 검색").performTextInput("2.5만")
        tap("PLUS4")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("이런 손님에게 추천")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("아래쪽을 더 두껍게 만들어 테이프 4겹을 추가한 듯한 느낌").assertExists()
    }
}
