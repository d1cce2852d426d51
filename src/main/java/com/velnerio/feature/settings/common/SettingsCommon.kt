package com.velnerio.feature.settings.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.time.SeoulTime
import kotlinx.coroutines.delay

/** Number, size and time text of the settings screens. */
object SettingsFormat {
    private val units = listOf("B", "KB", "MB", "GB", "TB")

    /** 1024-based: 0 B, 980 B, 1.2 KB, 35 MB. */
    fun bytes(value: Long): String {
        var size = value.coerceAtLeast(0L).toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.lastIndex) {
            size /= 1024
            unit++
        }
        val number = if (unit == 0 || size >= 100) KoreanFormat.number(Math.round(size)) else KoreanFormat.quantity(Math.round(size * 10) / 10.0)
        return "$number ${units[unit]}"
    }

    fun count(value: Int): String = "${KoreanFormat.number(value.toLong())}개"

    fun relative(epochMillis: Long, nowMillis: Long): String = SeoulTime.relative(epochMillis, nowMillis)
}

/** Row icons of the settings screens. */
object SettingsRowIcons {
    val Ai: Int = FlexImages.flatAi
    val Scan: Int = FlexImages.flatScan
    val Voice: Int = FlexImages.flatVoice
    val Privacy: Int = FlexImages.flatPrivacy
}

/** A small filled status circle. */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size).background(color, CircleShape))
}

fun colors(tone: StatusTone): StatusColors = StatusColors.of(tone)

/** Wall-clock time that ticks once a minute, for "n분 전" labels. */
@Composable
fun rememberNowMillis(): Long {
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            value = System.currentTimeMillis()
        }
    }
    return now
}

/** Screen gutter: FlexV3.screenGutter on compact widths, FlexDimens.screenPaddingLarge above. */
@Composable
fun settingsGutter(): Dp =
    if (rememberWindowWidthClass().isCompact) FlexV3.screenGutter else FlexDimens.screenPaddingLarge
