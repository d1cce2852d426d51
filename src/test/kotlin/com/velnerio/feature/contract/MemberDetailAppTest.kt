package com.velnerio.feature.contract

import android.content.Intent
import android.net.Uri
import com.velnerio.app.FlexApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Member detail from the 회원 tab: profile and contracts, call and SMS, one of the member's contracts, a new scan for the member that starts from the member's details. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MemberDetailAppTest : ContractAppScreens() {

    @Test
    fun memberShowsContractsCallsTextsAndScansForTheMember() {
        seedContracts()
        openTab("회원")
        tap("홍길동")
        await("계약 내역")
        await("500,000")
        shot("contract", "member-1-detail")

        val activity = shadowOf(controller!!.get())
        tap("전화")
        val dial = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:01012345678", dial.dataString)
        tap("문자")
        val sms = activity.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:01012345678", sms.dataString)

        tap("200,000원")
        await("계약 내용")
        back()
        await("계약 내역")
        tap("재등록 계약서 추가")
        tap("갤러리에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("renewal.jpg")))
        // The review starts from the member's name and phone.
        until("review shown", 30_000) { seen("계약 내용") && !seen("깔끔하게 다듬었어요") }
        await("010-1234-5678")
        await("홍길동")
        shot("contract", "member-2-renewal")
    }
}
