/*
 * Checks the me tab for a member with no member record, using StandIn's server. It also checks the
 * MeLogic text, phone and sorting rules with fixed inputs. setUp resets the server and makes pro1
 * and mem1 before each test.
 */
package com.velnerio.feature.me

import com.velnerio.core.server.ServerClient
import com.velnerio.feature.lesson.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The me tab of a member without a member record, against the stand-in server; then MeLogic. (The jobs walked from the app: MeAppTests.) */
@RunWith(RobolectricTestRunner::class)
class MeJobsTest {
    private lateinit var pro: ServerClient
    private lateinit var member: ServerClient

    @Before
    fun setUp() {
        val (p, m) = StandIn.proWithMember()
        pro = p
        member = m
    }

    @Test
    fun meTabSaysWhenThereIsNoMemberRecord() {
        // mem2 is made without a phone and is never registered by the pro, so it has no member
        // record.
        StandIn.user("mem2", "이새내", listOf("member"))
        val vm = MeTabViewModel(MeApi(StandIn.signIn("mem2")))
        // Waits until loading has ended and the view model reports noProfile.
        StandIn.await { vm.state.value.takeIf { !it.loading && it.noProfile } }
        // Having no member record is not reported as a failure.
        assertNull(vm.state.value.failure)
    }

    @Test
    fun meLogicRules() {
        assertEquals("정해진 AI 사용 한도를 다 썼어요", MeLogic.aiReasonText("limit_reached"))
        // A text that is not a known code comes back trimmed, while the unknown code "quota_x"
        // gets the general message.
        assertEquals("점검 중이에요", MeLogic.aiReasonText(" 점검 중이에요 "))
        assertEquals("지금은 쓸 수 없어요", MeLogic.aiReasonText("quota_x"))
        assertEquals("오늘 1,200원 / 50,000원", MeLogic.aiUsageText(1_200, 50_000))
        // Without a limit there is no usage text at all.
        assertNull(MeLogic.aiUsageText(1_200, null))
        // An 11-digit number is split 3-4-4, and a blank one gives "-".
        assertEquals("010-1234-5678", MeLogic.phoneText("01012345678"))
        assertEquals("-", MeLogic.phoneText(" "))
        val older = MyContract("a", contractDate = "2026-01-02", createdAt = 5)
        val newer = MyContract("b", contractDate = "2026-03-01", createdAt = 1)
        // Contracts are sorted by contractDate newest first, even though createdAt orders them the
        // other way.
        assertEquals(listOf("b", "a"), MeLogic.sortContracts(listOf(older, newer)).map { it.id })
    }
}
