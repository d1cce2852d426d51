/*
 * Maps each status tone to a fixed set of three theme colours for a status pill; the private
 * constructor means instances come only from the companion's mapping.
 */
package com.velnerio.feature.settings.common

import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors

/**
 * Container, content and dot colours of a status pill.
 */
data class StatusColors private constructor(
    val container: Color,
    val content: Color,
    val dot: Color,
) {
    companion object {
        /**
         * Exhaustive over all five tones, so a new tone will not compile until it is mapped here;
         * each pairs a light container shade with a 600 content shade.
         */
        internal fun of(tone: StatusTone): StatusColors = when (tone) {
            StatusTone.Positive -> StatusColors(FlexColors.green50, FlexColors.green600, FlexColors.green500)
            StatusTone.Info -> StatusColors(FlexColors.blue50, FlexColors.blue600, FlexColors.blue500)
            StatusTone.Warning -> StatusColors(FlexColors.orange50, FlexColors.orange600, FlexColors.orange500)
            StatusTone.Negative -> StatusColors(FlexColors.red50, FlexColors.red600, FlexColors.red500)
            StatusTone.Neutral -> StatusColors(FlexColors.grey100, FlexColors.grey600, FlexColors.grey400)
        }
    }
}
