package com.velnerio.feature.grip

import com.velnerio.app.FlexApplication
import com.velnerio.feature.account.AccountAppScreens
import com.velnerio.feature.account.ServerAppScreens
import com.velnerio.feature.grip.domain.GripCatalog
import com.velnerio.feature.grip.domain.GripTableJson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The grip jobs, each walked from MainActivity: local mode (onboarding "나중에 할게요", Home), and the
// server's own price table in server mode.

/** Intro, the 7-question quiz and the result computed offline. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GripQuizAppTest : AccountAppScreens() {
    @Test
    fun quizAnswersLeadToARankedResult() {
        launch()
        tap("나중에 할게요")
        reveal("손님께 맞는 그립을 골라요")
        tap("손님께 맞는 그립을 골라요")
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
        await("1순위")
        // Wet grip + firm feel within 30,000 won: the S-torque (anti-twist, non-slip) leads.
        await("S토크")
    }
}

/** The price list: every brand, search, then a grip's detail sheet. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GripCatalogAppTest : AccountAppScreens() {
    @Test
    fun searchOpensTheDetailSheet() {
        launch()
        tap("나중에 할게요")
        tap("그립 가격표")
        // Every brand card is there: the list runs down to its footnote.
        reveal("가격은 매장 그립 가격표 기준이고, 설명은 직원용 치트키 표에서 가져왔어요. 줄을 누르면 자세히 볼 수 있어요.")
        reveal("모델·제조사·특징·가격으로 검색", by = -5000f)
        enter("모델·제조사·특징·가격으로 검색", "2.5만")
        tap("PLUS4")
        await("이런 손님에게 추천")
        await("아래쪽을 더 두껍게 만들어 테이프 4겹을 추가한 듯한 느낌")
    }
}

/** Server mode: the shop's own grip table, loaded after sign-in, is the price list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GripServerTableAppTest : ServerAppScreens() {
    @Test
    fun priceListShowsTheServerTable() {
        boss()
        val table = GripTableJson.builtIn().let { it.copy(grips = listOf(it.grips[0].copy(model = "서버표모델")) + it.grips.drop(1)) }
        call("PUT", "/grip/settings", """{"version":0,"catalog":${GripTableJson.encode(table)}}""", token("boss01", BOSS_PASSWORD))
        signIn("boss01", BOSS_PASSWORD)
        until("the server table loaded") { GripCatalog.grips.any { it.model == "서버표모델" } }
        tap("그립 가격표")
        await("서버표모델", substring = true)
    }
}
