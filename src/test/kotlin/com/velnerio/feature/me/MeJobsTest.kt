package com.velnerio.feature.me

import com.velnerio.core.server.ServerClient
import com.velnerio.feature.chat.ChatApi
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.lesson.StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The me tab, my contracts and the member home cards against the stand-in server; then MeLogic. */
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
    fun meTabShowsMemberProAndAiUsage() {
        val vm = MeTabViewModel(MeApi(member))
        val me = StandIn.await { vm.state.value.member }
        assertEquals("김프로", me.mainPro?.name)
        StandIn.await { vm.state.value.ai }
    }

    @Test
    fun meTabSaysWhenThereIsNoMemberRecord() {
        StandIn.user("mem2", "이새내", listOf("member"))
        val vm = MeTabViewModel(MeApi(StandIn.signIn("mem2")))
        StandIn.await { vm.state.value.takeIf { !it.loading && it.noProfile } }
        assertNull(vm.state.value.failure)
    }

    @Test
    fun myContractsListTheMembersContracts() {
        runBlocking {
            pro.request(
                "POST", "/contracts",
                body = """{"id":"c-1","name":"박회원","phone":"01033334444","amount":300000,"contractDate":"2026-12-01","paymentMethods":["CARD"]}""",
            ) { }
        }
        val vm = MyContractsViewModel(MeApi(member))
        val contract = StandIn.await { vm.state.value.items.firstOrNull() }
        assertEquals("300,000원", MeLogic.amountText(contract.amount))
        assertEquals("카드", MeLogic.methodsText(contract))
    }

    @Test
    fun memberHomeCardsReadProRoomAndUnreadCount() {
        val roomId = runBlocking {
            val chat = ChatApi(pro)
            val room = (chat.rooms() as ServerResult.Ok).value.single()
            chat.send(room.id, "m-1", "text", "내일 봐요", null)
            room.id
        }
        val repo = MemberHomeRepository(MeApi(member), CoroutineScope(Dispatchers.Main.immediate))
        repo.refresh()
        val home = StandIn.await { repo.state.value.takeIf { !it.loading }?.home }
        assertEquals("김프로", home.member?.mainPro?.name)
        assertEquals(1, home.chatUnread)
        assertEquals(roomId, home.roomId)
    }

    @Test
    fun meLogicRules() {
        assertEquals("정해진 AI 사용 한도를 다 썼어요", MeLogic.aiReasonText("limit_reached"))
        assertEquals("점검 중이에요", MeLogic.aiReasonText(" 점검 중이에요 "))
        assertEquals("지금은 쓸 수 없어요", MeLogic.aiReasonText("quota_x"))
        assertEquals("오늘 1,200원 / 50,000원", MeLogic.aiUsageText(1_200, 50_000))
        assertNull(MeLogic.aiUsageText(1_200, null))
        assertEquals("010-1234-5678", MeLogic.phoneText("01012345678"))
        assertEquals("-", MeLogic.phoneText(" "))
        val older = MyContract("a", contractDate = "2026-01-02", createdAt = 5)
        val newer = MyContract("b", contractDate = "2026-03-01", createdAt = 1)
        assertEquals(listOf("b", "a"), MeLogic.sortContracts(listOf(older, newer)).map { it.id })
    }
}
