/*
 * Shows a square, rounded media tile whose content follows a small load state machine.
 * produceState starts at Loading, calls loadFile once per mediaKey, and the when block draws
 * whichever of Loading, Ready or Failed it ends in. Any video overlay is stacked on top
 * afterwards, because later Box children draw above earlier ones.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.velnerio.core.ui.media.MediaRules
import com.velnerio.core.ui.theme.FlexColors

import java.io.File

/**
 * 정사각 미디어 썸네일.
 * loadFile 이 돌려준 파일을 Coil 로 그리고, 파일이 없으면 깨진 이미지 아이콘을 보인다.
 * 영상이면 재생 표시와 길이를 얹는다.
 */
@Composable
fun FlexMediaThumb(
    mediaKey: String,
    isVideo: Boolean,
    durationMs: Long?,
    loadFile: suspend () -> File?,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    onClick: (() -> Unit)? = null,
    label: String = if (isVideo) "영상" else "사진",
) {
    val radius = RoundedCornerShape(14.dp)
    // The state is keyed only on mediaKey, so a new loadFile lambda with the same key does not
    // reload. A null result becomes Failed.
    val loaded by produceState<LoadedThumb>(LoadedThumb.Loading, mediaKey) {
        value = loadFile()?.let { LoadedThumb.Ready(it) } ?: LoadedThumb.Failed
    }
    // The tile's own contentDescription is the only spoken label, since the image and icons pass
    // null descriptions.
    Box(
        modifier = modifier
            .size(size)
            .clip(radius)
            .background(FlexColors.grey100)
            .then(
                if (onClick != null) {
                    // The ripple is clipped to the same 14dp shape, and the click label is built
                    // from label.
                    Modifier.flexClickable(onClick, shape = radius, onClickLabel = "$label 크게 보기")
                } else {
                    // Without onClick the tile gets no click handling or click semantics.
                    Modifier
                },
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated value into a local lets the branches smart-cast it to Ready.
        when (val current = loaded) {
            is LoadedThumb.Ready -> AsyncImage(
                model = current.file,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
            LoadedThumb.Failed -> Icon(Icons.Rounded.BrokenImage, null, tint = FlexColors.grey400)
            // While loading, only the grey background shows.
            LoadedThumb.Loading -> Unit
        }
        if (isVideo) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(FlexColors.grey900.copy(alpha = 0.55f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.PlayArrow, null, tint = FlexColors.white)
            }
            // durationMs is passed through even when null, leaving that case to
            // MediaRules.durationText.
            Text(
                text = MediaRules.durationText(durationMs),
                color = FlexColors.white,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(FlexColors.grey900.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
    }
}
