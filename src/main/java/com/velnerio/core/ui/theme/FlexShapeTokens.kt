package com.velnerio.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Semantic shapes ‚ÄĒ a single source of truth. Components link to the role rather than to a
 * number.
 */
object FlexShapeTokens {
    val Card = RoundedCornerShape(20.dp)
    val InnerTile = RoundedCornerShape(16.dp)
    val Field = RoundedCornerShape(14.dp)
    val Button = RoundedCornerShape(16.dp)
    val ButtonSmall = RoundedCornerShape(12.dp)
    /**
     * Half of the smaller side, so the ends stay fully round at any height.
     */
    val Pill = RoundedCornerShape(percent = 50)
    val Banner = RoundedCornerShape(16.dp)
    val Illustration = RoundedCornerShape(16.dp)
    val Thumbnail = RoundedCornerShape(14.dp)
    val IconContainer = RoundedCornerShape(14.dp)
    val Dialog = RoundedCornerShape(24.dp)
    /**
     * Only the top corners are rounded, so the sheet's bottom edge stays square.
     */
    val BottomSheet = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
    val Snackbar = RoundedCornerShape(16.dp)
    val RowPress = RoundedCornerShape(16.dp)
}
