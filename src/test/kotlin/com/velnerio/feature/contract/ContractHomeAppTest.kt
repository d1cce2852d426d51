package com.velnerio.feature.contract

import com.velnerio.app.FlexApplication
import com.velnerio.feature.contract.ui.common.listDate
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Contract home from the app: 계약서 tab, search, the members tab and its sort, list and calendar views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractHomeAppTest : ContractAppScreens() {

    @Test
    fun contractTabSearchesSwitchesTabsSortsAndShowsTheCalendar() {
        seedContracts()
        openTab("계약서")
        waitFor("김민준")
        shot("contract", "home-1-list")

        type("이름·연락처로 찾기", "홍길")
        until("searched") { !shown("김민준") }
        type("홍길", "")
        settle()

        click("달력")
        settle()
        click("1")
        settle()
        waitFor("1건")
        until("day 1 selected") { shown("홍길동") && !shown("김민준") }
        shot("contract", "home-2-calendar")

        click("회원")
        settle()
        waitFor("계약 2건 · 최근 ${listDate(LocalDate.now().withDayOfMonth(1))}")
        until("sorted by recent contract") { top("홍길동") < top("김민준") }
        click("이름순")
        until("sorted by name") { top("김민준") < top("홍길동") }
        shot("contract", "home-3-members")
    }

    private fun top(text: String): Float = find(text)!!.boundsInRoot.top
}
