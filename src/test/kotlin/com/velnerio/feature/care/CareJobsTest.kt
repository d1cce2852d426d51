package com.velnerio.feature.care

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.feature.lesson.StandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Care branches the app walks (CareAppTests) leave out, through the view models against the stand-in server. */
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

}
