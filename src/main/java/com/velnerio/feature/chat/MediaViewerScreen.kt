/*
 * Shows one chat media item full screen on black, picking a video player or a photo viewer by
 * kind, with a back button on top. Photos are fetched once per mediaId into a loading, failed or
 * ready state that picks what is drawn. Videos use an ExoPlayer kept in remember, keyed by mediaId
 * and a retry counter, so raising retry builds a new player, releases the old one and attaches a
 * fresh error listener. Each HTTP request the player makes goes through authorizedDataSource,
 * which adds the Authorization header. A playback error either triggers one session refresh and
 * rebuild, or shows a message with a retry button.
 */
package com.velnerio.feature.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.velnerio.core.scan.ZoomableImage
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexWindowInsets
import kotlinx.coroutines.launch

/**
 * 채팅 미디어 뷰어.
 *
 *  - photo: [MediaClient.file] 로 원본(original)을 받아 [ZoomableImage] 로 표시.
 *  - video: Media3 PlayerView 로 [MediaClient.streamUrl] 을 직접 재생하고,
 *    ResolvingDataSource 가 요청마다 Authorization 헤더를 단다.
 */
@Composable
fun MediaViewerScreen(
    mediaId: String,
    kind: String,
    media: MediaClient,
    server: ServerClient,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children stack in order, so the back button, drawn after the viewer, sits above it.
    Box(modifier
        .fillMaxSize()
        .background(Color.Black)) {
        // Any kind other than exactly "video", including empty or unknown values, goes to the
        // photo viewer.
        if (kind == "video") {
            VideoPlayer(mediaId = mediaId, media = media, server = server)
        } else {
            PhotoViewer(mediaId = mediaId, media = media)
        }
        // 닫기 — 상단 좌측.
        Box(
            Modifier
                .padding(FlexWindowInsets.top.asPaddingValues())
                .align(Alignment.TopStart)) {
            FlexIconButton(
                icon = FlexIcons.back,
                contentDescription = "닫기",
                onClick = onBack,
                tint = Color.White,
            )
        }
    }
}

/** 사진 — 원본 파일을 받아 ZoomableImage 로 표시. */
@Composable
private fun PhotoViewer(mediaId: String, media: MediaClient) {
    // produceState restarts when mediaId changes, going back to Loading before the new fetch, and
    // the fetch is cancelled if the viewer leaves composition.
    val state =
        produceState<PhotoLoad>(PhotoLoad.Loading, mediaId) {
            // Only the "original" variant is requested; on Err only the error message is kept for
            // display.
            when (val r = media.file(mediaId, "original")) {
                is ServerResult.Ok -> value = PhotoLoad.Ready(r.value)
                is ServerResult.Err -> value = PhotoLoad.Failed(r.error.message)
            }
        }
    when (val s = state.value) {
        PhotoLoad.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        is PhotoLoad.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(s.message, color = Color.White)
        }
        is PhotoLoad.Ready ->
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                // White is provided as the content color so any content inside that reads
                // LocalContentColor shows against the black background.
                ZoomableImage(
                    imagePath = s.file.absolutePath,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = "사진",
                )
            }
    }
}

/**
 * 동영상 — Media3 ExoPlayer + 인증 헤더 ResolvingDataSource.
 *
 * 인증 실패로 재생 오류가 나면 [VideoAuth] 로 세션을 한 번 갱신하고 플레이어를 다시 만든다.
 */
@Composable
private fun VideoPlayer(mediaId: String, media: MediaClient, server: ServerClient) {
    val context = LocalContext.current
    // Not keyed to mediaId; each increment only changes the player's remember key. For example,
    // moving from 0 to 1 builds a second player.
    var retry by remember { mutableStateOf(0) }
    // Keyed by mediaId so each new video gets its own single automatic refresh. It survives retry
    // increments, so an automatic rebuild cannot loop.
    var refreshedOnce by remember(mediaId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A new player is built whenever mediaId or retry changes. The DisposableEffect below releases
    // the previous one.
    val player =
        remember(mediaId, retry) {
            // The factory captures server, so each request asks for authorization when it is made,
            // including after a refresh.
            val factory = authorizedDataSource(context, server)
            ExoPlayer
                .Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(media.streamUrl(mediaId)))
                    prepare()
                    playWhenReady = true
                }
        }
    // Keyed on player, so a rebuild releases the old instance, and leaving composition releases
    // the current one.
    DisposableEffect(player) { onDispose { player.release() } }
    // 화면이 백그라운드로 내려가면 멈춘다.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { player.pause() }

    // factory runs once for the view. update points the same PlayerView at each rebuilt player.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = true
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            }
        },
        update = { it.player = player },
    )

    // Keyed on player, so the listener is bound to the current instance and a rebuilt player
    // starts with no error shown.
    val error =
        produceState<String?>(null, player) {
            // 새 플레이어마다 이전 오류를 지운다.
            value = null
            val listener =
                object : Player.Listener {
                    override fun onPlayerError(e: PlaybackException) {
                        // 인증 실패 → 세션 갱신 후 플레이어 재생성, 한 번만.
                        if (VideoAuth.isUnauthorized(e) && !refreshedOnce) {
                            // Set before launching, so a second error that arrives during the
                            // refresh takes the else branch instead of starting another refresh.
                            refreshedOnce = true
                            // The refresh result is not checked, and retry is raised whatever it
                            // returns.
                            scope.launch {
                                VideoAuth.refreshSession(server)
                                retry += 1
                            }
                        } else {
                            // Non-auth errors, and auth errors after the one refresh, both end
                            // here.
                            value = "영상을 불러오지 못했어요."
                        }
                    }
                }
            player.addListener(listener)
            awaitDispose { player.removeListener(listener) }
        }
    // Drawn over the PlayerView only while an error message is set.
    error.value?.let { message ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(message, color = Color.White)
                Spacer(Modifier.padding(8.dp))
                // Resetting refreshedOnce lets a manual retry have its own automatic refresh if
                // auth fails again.
                FlexPrimaryButton(text = "다시 시도", onClick = {
                    refreshedOnce = false
                    retry += 1
                })
            }
        }
    }
}

/**
 * 요청마다 재생 스레드에서 동기로 [ServerClient.authorization] 을 받아 Authorization 헤더로 단다.
 * 받지 못하면 헤더 없이 요청한다. cross-protocol 리다이렉트는 끈다.
 */
fun authorizedDataSource(context: Context, server: ServerClient): DataSource.Factory {
    // With cross-protocol redirects off, a redirect between http and https is not followed.
    val upstream =
        DefaultHttpDataSource
            .Factory()
            .setAllowCrossProtocolRedirects(false)
    // The resolver runs for every DataSpec before it is opened. Ok adds the header, and any other
    // result sends the spec unchanged.
    return ResolvingDataSource.Factory(upstream) { spec: DataSpec ->
        when (val a = kotlinx.coroutines.runBlocking { server.authorization() }) {
            is ServerResult.Ok -> spec.withAdditionalHeaders(mapOf("Authorization" to a.value))
            else -> spec
        }
    }
}
