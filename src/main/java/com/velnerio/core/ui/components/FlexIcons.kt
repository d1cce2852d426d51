/*
 * Builds a small set of outline icons as Compose vectors, each drawn with a single black stroke
 * that has round caps and joins. Each property runs its path commands through lineIcon, which
 * places them on a 24 by 24 viewport and wraps them in an ImageVector. The lazy delegates build
 * each icon on first access and return that same instance afterwards, so icons a screen never uses
 * are never constructed.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object FlexIcons {
    /**
     * autoMirror flips this arrow and the chevron below in right-to-left layouts, while the other
     * icons are always drawn unflipped.
     */
    val back: ImageVector by lazy {
        lineIcon("FlexBack", strokeWidth = 2.2f, autoMirror = true) {
            moveTo(15.0f, 4.5f)
            lineTo(7.5f, 12.0f)
            lineTo(15.0f, 19.5f)
        }
    }

    val chevronRight: ImageVector by lazy {
        lineIcon("FlexChevronRight", strokeWidth = 2.0f, autoMirror = true) {
            moveTo(9.5f, 5.5f)
            lineTo(16.0f, 12.0f)
            lineTo(9.5f, 18.5f)
        }
    }

    val pencil: ImageVector by lazy {
        lineIcon("FlexPencil", strokeWidth = 1.8f) {
            moveTo(4.5f, 19.5f)
            lineTo(5.3f, 15.8f)
            lineTo(15.4f, 5.7f)
            curveTo(16.2f, 4.9f, 17.5f, 4.9f, 18.3f, 5.7f)
            curveTo(19.1f, 6.5f, 19.1f, 7.8f, 18.3f, 8.6f)
            lineTo(8.2f, 18.7f)
            close()
            moveTo(13.6f, 7.5f)
            lineTo(16.5f, 10.4f)
        }
    }

    val check: ImageVector by lazy {
        lineIcon("FlexCheck", strokeWidth = 2.4f) {
            moveTo(5.0f, 12.5f)
            lineTo(10.0f, 17.2f)
            lineTo(19.0f, 7.5f)
        }
    }

    val close: ImageVector by lazy {
        lineIcon("FlexClose", strokeWidth = 2.2f) {
            moveTo(6.5f, 6.5f)
            lineTo(17.5f, 17.5f)
            // moveTo lifts the pen, so the two diagonals are separate strokes that cross at the
            // centre.
            moveTo(17.5f, 6.5f)
            lineTo(6.5f, 17.5f)
        }
    }

    val search: ImageVector by lazy {
        lineIcon("FlexSearch", strokeWidth = 2.0f) {
            moveTo(17.0f, 10.5f)
            // Two large-arc halves, from x 17 to x 4 and back, trace a full circle of radius 6.5
            // around (10.5, 10.5). A single arc cannot do this, because its start and end points
            // would coincide.
            arcTo(6.5f, 6.5f, 0f, true, true, 4.0f, 10.5f)
            arcTo(6.5f, 6.5f, 0f, true, true, 17.0f, 10.5f)
            moveTo(15.2f, 15.2f)
            lineTo(20.0f, 20.0f)
        }
    }

    /**
     * The viewport matches the 24dp default size, so one path unit is one dp at that size. Stroke
     * widths scale with the icon when it is drawn larger or smaller.
     */
    private fun lineIcon(
        name: String,
        strokeWidth: Float,
        autoMirror: Boolean = false,
        pathBuilder: PathBuilder.() -> Unit,
    ): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = autoMirror,
        ).addPath(
            pathData = PathBuilder().apply(pathBuilder).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
