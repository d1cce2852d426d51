package com.velnerio.feature.chat

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.core.ui.media.PreparedMedia
import com.velnerio.feature.lesson.StandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat branches the app walks (ChatAppTests) leave out, through the view models against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private lateinit var pro: ServerClient
    private lateinit var member: ServerClient
    private lateinit var roomId: String
    private val cache: File = Files.createTempDirectory("chat").toFile()

    @Before
    fun setUp() {
        val (p, m) = StandIn.proWithMember()
        pro = p
        member = m
        roomId = runBlocking { (ChatApi(member).rooms() as ServerResult.Ok).value.single().id }
    }

    private fun media(client: ServerClient): MediaClient = FileMediaClient(client, cache)

    private fun room(client: ServerClient, readOnly: Boolean = false) =
        ChatRoomViewModel(ChatApi(client), media(client), roomId, readOnly = readOnly)

    @Test
    fun pastRoomsListTheClosedRoomOnceTheProLetsTheMemberGo() {
        runBlocking {
            val care = com.velnerio.feature.care.CareApi(pro)
            val m = (care.members(null) as ServerResult.Ok).value.items.single()
            care.release(m.id, m.version)
        }
        val vm = RoomListViewModel(ChatApi(member), StandIn.await { member.user.value?.id }, pastOnly = true)
        val closed = StandIn.await { vm.state.value.closed.firstOrNull() }
        assertEquals(roomId, closed.id)
        assertTrue(vm.state.value.open.isEmpty())
        assertEquals(null, vm.state.value.directRoomId)
    }

    @Test
    fun videoIsUploadedSentAndStreamedWithTheAuthHeader() {
        val bytes = ByteArray(2048) { it.toByte() }
        val original = File(cache, "clip.mp4").apply { writeBytes(bytes) }
        val vm = room(member)
        StandIn.await { vm.state.value.takeIf { !it.loading } }
        vm.sendMedia(PreparedMedia("video", "video/mp4", original, null, 640, 360, 3_000))
        val line = StandIn.await { vm.state.value.lines.firstOrNull { it.state == LineState.Sent && it.media?.id?.isNotBlank() == true } }
        assertEquals("video", line.kind)

        // The viewer streams it through ExoPlayer's data source, which adds the session's header.
        val source = authorizedDataSource(ApplicationProvider.getApplicationContext(), pro).createDataSource()
        source.open(DataSpec(Uri.parse(media(pro).streamUrl(line.media!!.id))))
        val read = generateSequence { ByteArray(4096).let { b -> source.read(b, 0, b.size).takeIf { it > 0 }?.let { b.copyOf(it) } } }
            .reduce { a, b -> a + b }
        source.close()
        assertArrayEquals(bytes, read)
    }
}
