package com.velnerio.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Semantic shapes ‚ÄĒ a single source of truth. Components link to the role rather than to a
 * number.
 */
object FlexShapeTokens {
    val card = RoundedCornerShape(20.dp)
    val innerTile = RoundedCornerShape(16.dp)
    val field = RoundedCornerShape(14.dp)
    val button = RoundedCornerShape(16.dp)
    val buttonSmall = RoundedCornerShape(12.dp)
    /**
     * Half of the smaller side, so the ends stay fully round at any height.
     */
    val pill = RoundedCornerShape(percent = 50)
    val banner = RoundedCornerShape(16.dp)
    val illustration = RoundedCornerShape(16.dp)
    val thumbnail = RoundedCornerShape(14.dp)
    val iconContainer = RoundedCornerShape(14.dp)
    val dialog = RoundedCornerShape(24.dp)
    /**
     * Only the top corners are rounded, so the sheet's bottom edge stays square.
     */
    val bottomSheet = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
    val snackbar = RoundedCornerShape(16.dp)
    val rowPress = RoundedCornerShape(16.dp)
}
