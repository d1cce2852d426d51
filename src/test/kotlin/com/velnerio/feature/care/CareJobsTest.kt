package com.velnerio.feature.care

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.StandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per care job, through the feature's view models against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CareJobsTest {
    private lateinit var pro: ServerClient
    private lateinit var member: ServerClient
    private lateinit var memberId: String
    private val media by lazy { FileMediaClient(pro, Files.createTempDirectory("care").toFile()) }

    @Before
    fun setUp() {
        val (p, m) = StandIn.proWithMember()
        pro = p
        member = m
        memberId = runBlocking { (CareApi(pro).members(null) as ServerResult.Ok).value.items.single().id }
    }

    private fun admin(): ServerClient {
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        return StandIn.signIn("admin1")
    }

    private fun detail(): MemberDetailViewModel {
        val vm = MemberDetailViewModel(CareApi(pro), media, memberId)
        StandIn.await { vm.state.value.member }
        return vm
    }

    @Test
    fun proMemberListRegistersAMember() {
        val vm = MemberListViewModel(CareApi(pro))
        StandIn.await { vm.state.value.members.firstOrNull() }
        vm.beginRegister()
        vm.setName("최신규")
        vm.setPhone("010-5555-6666")
        vm.register()
        val added = StandIn.await { vm.state.value.members.firstOrNull { it.name == "최신규" } }
        assertEquals("01055556666", added.phone)
        assertTrue(!vm.state.value.registering)
    }

    @Test
    fun registeringAnotherProsMemberOnlyTellsSo() {
        StandIn.user("pro2", "이프로", listOf("member", "pro"))
        val vm = MemberListViewModel(CareApi(StandIn.signIn("pro2")))
        StandIn.await { vm.state.value.takeIf { !it.loading } }
        vm.beginRegister()
        vm.setName("박회원")
        vm.setPhone("01033334444")
        vm.register()
        StandIn.await { vm.state.value.registerNotice as? RegisterOutcome.HasPro }
        assertTrue(vm.state.value.registering)
    }

    @Test
    fun memberDetailLoadsTemplatesAndRecordsSkillsAndMeasures() {
        runBlocking {
            val care = CareApi(admin())
            care.saveSkillTemplate(SkillTemplate(items = listOf(SkillItem("putt", "퍼팅"))))
            care.saveMeasureTemplate(MeasureTemplate(items = listOf(MeasureItem("drive", "드라이버 거리", "m"))))
        }
        val vm = detail()
        assertEquals(listOf("퍼팅"), vm.state.value.templates.skills.items.map { it.label })
        vm.cycleSkill("putt")
        StandIn.await { vm.state.value.progress?.skills?.firstOrNull { it.itemId == "putt" && it.status == SkillStatus.PRACTICE } }
        assertTrue(vm.addMeasurement("drive", "210.5", SeoulTime.dateKey(System.currentTimeMillis()), null))
        StandIn.await { vm.state.value.progress?.measurements?.firstOrNull { it.value == 210.5 } }
        // Read back from the server: both were stored.
        val progress = runBlocking { (CareApi(pro).progress(memberId) as ServerResult.Ok).value }
        assertEquals(SkillStatus.PRACTICE, progress.skills.single().status)
        assertEquals(210.5, progress.measurements.single().value, 0.0)
    }

    @Test
    fun lessonNotesAreWrittenAndEdited() {
        val vm = detail()
        vm.openEditor()
        vm.editDraft { it.copy(practiced = "어프로치", privateMemo = "손목 주의") }
        vm.saveNote()
        val note = StandIn.await { vm.state.value.progress?.notes?.firstOrNull()?.takeIf { vm.state.value.editor == null } }
        assertEquals("어프로치", note.practiced)
        vm.openEditor(note)
        vm.editDraft { it.copy(homework = "매일 50개") }
        vm.saveNote()
        StandIn.await { vm.state.value.progress?.notes?.singleOrNull()?.takeIf { it.homework == "매일 50개" } }
    }

    @Test
    fun memberInfoSavesOnlyChangesWithDigitPhoneAndReleaseClosesTheScreen() {
        val vm = detail()
        vm.saveInfo(name = "박회원", phone = "010-3333-9999", notes = "주말반")
        StandIn.await { vm.state.value.member?.takeIf { it.notes == "주말반" && !vm.state.value.infoSaving } }
        assertEquals("01033339999", vm.state.value.member?.phone)
        vm.release()
        StandIn.await { vm.state.value.released.takeIf { it } }
        val members = runBlocking { (CareApi(pro).members(null) as ServerResult.Ok).value.items }
        assertTrue(members.none { it.id == memberId })
    }

    @Test
    fun memberContractsListTheMembersContracts() {
        runBlocking {
            pro.request(
                "POST", "/contracts",
                body = """{"id":"c-1","name":"박회원","phone":"01033334444","amount":300000,"contractDate":"2026-12-01","paymentMethods":["CARD"]}""",
            ) { }
        }
        val vm = MemberContractsViewModel(CareApi(pro), memberId)
        val contract = StandIn.await { vm.state.value.items.firstOrNull() }
        assertEquals(300_000L, contract.amount)
    }

    @Test
    fun memberRecordsShowOnlyVisibleNotes() {
        runBlocking {
            val care = CareApi(pro)
            care.createNote(memberId, NoteDraftBody("n-1", null, "2026-12-01", "퍼팅", "", "", "비밀", true, emptyList()))
            care.createNote(memberId, NoteDraftBody("n-2", null, "2026-12-02", "숨김", "", "", "", false, emptyList()))
        }
        val vm = MyRecordsViewModel(CareApi(member), FileMediaClient(member, Files.createTempDirectory("rec").toFile()))
        val notes = StandIn.await { vm.state.value.progress.notes.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("퍼팅"), notes.map { it.practiced })
    }

    @Test
    fun adminTemplateEditorSavesSkills() {
        val admin = admin()
        val vm = TemplatesViewModel(CareApi(admin))
        StandIn.await { vm.state.value.takeIf { !it.loading } }
        vm.addSkill("벙커")
        vm.save()
        StandIn.await { vm.state.value.takeIf { !it.saving && !it.dirty } }
        val saved = runBlocking { (CareApi(admin).templates() as ServerResult.Ok).value }
        assertEquals(listOf("벙커"), saved.skills.items.map { it.label })
    }
}
