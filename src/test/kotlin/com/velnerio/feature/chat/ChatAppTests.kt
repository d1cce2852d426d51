package com.velnerio.feature.chat

import com.velnerio.app.FlexApplication
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.care.CareApi
import com.velnerio.feature.lesson.RoleAppTest
import com.velnerio.feature.lesson.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The chat jobs, each walked from MainActivity in server mode (one launch per class).

private fun rooms(client: com.velnerio.core.server.ServerClient) = runBlocking { (ChatApi(client).rooms() as ServerResult.Ok).value }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatRoomAppTest : RoleAppTest() {
    @Test
    fun proOpensARoomFromTheListReadsSendsAndDeletes() {
        val (pro, member) = StandIn.proWithMember()
        runBlocking { CareApi(pro).register("reg-2", "최회원", "01077778888") }
        val roomId = StandIn.roomId(member)
        runBlocking { ChatApi(member).send(roomId, "m-1", "text", "질문 있어요", null) }
        signIn("pro1")
        tab("대화")
        tap("박회원")
        see("질문 있어요")
        // The open room marks the member's message read.
        until { rooms(member).single().takeIf { it.otherLastReadSeq >= 1 } }
        enter("메시지를 입력하세요", "내일 봐요")
        tapDesc("보내기")
        see("내일 봐요")
        // The member reads it; the pro's room picks that up on its next poll.
        runBlocking { ChatApi(member).read(roomId, rooms(member).single().lastSeq) }
        see("읽음", 20_000)
        press("내일 봐요")
        see("이 메시지를 지울까요?")
        tap("지우기")
        see("삭제된 메시지예요")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatOlderPagesAppTest : RoleAppTest() {
    @Test
    fun olderMessagesLoadWhenScrolledUp() {
        val (_, member) = StandIn.proWithMember()
        val roomId = StandIn.roomId(member)
        runBlocking { repeat(55) { ChatApi(member).send(roomId, "m-$it", "text", "메시지 $it", null) } }
        signIn("mem1")
        tab("대화")
        see("메시지 54")
        scrollUntil("메시지 0", by = 1500f)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatAdminAppTest : RoleAppTest() {
    @Test
    fun adminReadsARoomWithoutWriting() {
        val (_, member) = StandIn.proWithMember()
        runBlocking { ChatApi(member).send(StandIn.roomId(member), "m-1", "text", "질문 있어요", null) }
        StandIn.user("admin1", "홍관리", listOf("member", "admin"))
        signIn("admin1")
        tab("전체")
        scrollUntil("대화 보기")
        tap("대화 보기")
        tap("박회원", part = true)
        see("읽으면 기록이 남아요.")
        see("질문 있어요")
        assertFalse(showing("메시지를 입력하세요"))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatPhotoAppTest : RoleAppTest() {
    @Test
    fun memberSendsAPhotoPickedFromTheGallery() {
        val (pro, member) = StandIn.proWithMember()
        signIn("mem1")
        tab("대화")
        see("메시지를 입력하세요")
        tapDesc("사진이나 영상 보내기")
        // The photo picker answers with a picture, as the system picker would.
        val activity = controller!!.get()
        val photo = java.io.File(activity.cacheDir, "swing.png")
        val bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GREEN) }
        photo.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        val sent = until {
            runBlocking { (ChatApi(pro).messages(StandIn.roomId(pro)) as ServerResult.Ok).value }.items.firstOrNull { it.media != null }
        }
        org.junit.Assert.assertEquals("image", sent.kind)
        // Once sent, the photo opens in the full-screen viewer.
        until { if (showing("닫기")) true else { tap("사진"); null } }
        see("사진")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatPastRoomsAppTest : RoleAppTest() {
    @Test
    fun memberWithANewProFindsTheOldRoomUnderPastRooms() {
        val (pro, member) = StandIn.proWithMember()
        runBlocking {
            ChatApi(pro).send(StandIn.roomId(pro), "m-1", "text", "그동안 고마웠어요", null)
            val care = CareApi(pro)
            val m = (care.members(null) as ServerResult.Ok).value.items.single()
            care.release(m.id, m.version)
        }
        StandIn.user("pro2", "이프로", listOf("member", "pro"))
        runBlocking { CareApi(StandIn.signIn("pro2")).register("reg-2", "박회원", "01033334444") }
        signIn("mem1")
        tab("대화")
        // The one open room (with the new pro) opens at once; its one past room opens from "지난 대화".
        see("이프로 프로")
        tap("지난 대화")
        see("김프로 프로")
        see("그동안 고마웠어요")
        see("지난 대화예요.", part = true)
    }
}
