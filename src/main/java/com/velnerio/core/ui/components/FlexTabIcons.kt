/*
 * Builds lazily created 24 by 24 vector tab icons, each with an outline form and a selected form.
 * Each property calls icon, which creates an ImageVector.Builder, runs its block on an IconScope
 * wrapped around that builder, and then builds the vector. IconScope's stroke, filledStroke and
 * fill each turn one PathBuilder block into one black path, added in call order, so later paths
 * paint over earlier ones. The private PathBuilder extensions hold shapes that an outline icon and
 * its selected form share.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * VelneRio 自定义 tab 图标。
 *
 * 每个 tab 有描边轮廓和选中（填充或加粗）两种形态，均为 24×24 视口。
 */
object FlexTabIcons {

    /** 首页：房屋轮廓加门洞。 */
    val home: ImageVector by lazy {
        // The door arch is an open stroke with no close(), so it runs from the base line at y 20
        // up over (12, 14.3) and back down to y 20, and no line is drawn across the doorway.
        icon("FlexTabHome") {
            stroke { housePath() }
            stroke {
                moveTo(9.7f, 20.0f)
                lineTo(9.7f, 16.3f)
                quadTo(9.7f, 14.3f, 12.0f, 14.3f)
                quadTo(14.3f, 14.3f, 14.3f, 16.3f)
                lineTo(14.3f, 20.0f)
            }
        }
    }

    /** 首页 selected：房屋整体填充并描边。 */
    val homeFilled: ImageVector by lazy {
        icon("FlexTabHomeFilled") {
            // The filled form has no door. Because the stroke is 2 wide, the filled shape reaches
            // 1 unit past the path on every side, which matches the outer edge of the outline's
            // stroke.
            filledStroke { housePath() }
        }
    }

    /** 全部：三条横线。 */
    val all: ImageVector by lazy {
        icon("FlexTabAll") {
            stroke { menuLines() }
        }
    }

    /** 全部 selected：同样的三条横线，线宽加粗到 2.7。 */
    val allSelected: ImageVector by lazy {
        icon("FlexTabAllSelected") {
            stroke(width = 2.7f) { menuLines() }
        }
    }

    /** 仓库：轮廓，盒盖、盒体和把手线。 */
    val inventory: ImageVector by lazy {
        icon("FlexTabInventory") {
            stroke {
                // The lid's bottom edge lies at y 9.0, where the body stroke below begins.
                roundRect(3.6f, 4.4f, 20.4f, 9.0f, 1.6f)
            }
            stroke {
                // This open path draws only the sides and the bottom of the body, because the lid
                // already covers its top edge.
                moveTo(5.0f, 9.0f)
                lineTo(5.0f, 17.6f)
                quadTo(5.0f, 19.6f, 7.0f, 19.6f)
                lineTo(17.0f, 19.6f)
                quadTo(19.0f, 19.6f, 19.0f, 17.6f)
                lineTo(19.0f, 9.0f)
            }
            stroke {
                moveTo(10.0f, 12.8f)
                lineTo(14.0f, 12.8f)
            }
        }
    }

    /** 仓库 selected：盒盖和盒体分成实心块，把手处镂空。 */
    val inventoryFilled: ImageVector by lazy {
        icon("FlexTabInventoryFilled") {
            fill {
                // The lid grows by 1 unit on its left, top and right sides compared with the
                // outline. It ends at y 9.2, leaving a 1.2 gap above the body at y 10.4.
                roundRect(2.6f, 3.4f, 21.4f, 9.2f, 2.0f)
            }
            // Both rectangles wind the same way, so NonZero would count 2 and fill the handle.
            // EvenOdd makes the handle, which lies inside the body, a hole.
            fill(evenOdd = true) {
                roundRect(4.0f, 10.4f, 20.0f, 20.6f, 2.6f)
                roundRect(9.3f, 12.1f, 14.7f, 13.9f, 0.9f)
            }
        }
    }

    /** 合同：轮廓，折角和两条说明行。 */
    val contract: ImageVector by lazy {
        icon("FlexTabContract") {
            stroke { pagePath() }
            stroke {
                moveTo(14.0f, 3.6f)
                lineTo(14.0f, 6.6f)
                quadTo(14.0f, 8.1f, 15.5f, 8.1f)
                lineTo(18.4f, 8.1f)
            }
            stroke {
                moveTo(8.8f, 12.6f)
                lineTo(15.2f, 12.6f)
                moveTo(8.8f, 16.2f)
                lineTo(12.6f, 16.2f)
            }
        }
    }

    /** 合同 selected：文档填充，右上角斜切，说明行镂空。 */
    val contractFilled: ImageVector by lazy {
        icon("FlexTabContractFilled") {
            // close() returns from (19.4, 7.4) to (14.6, 2.6), which cuts the corner diagonally.
            // EvenOdd makes the two inner rectangles holes, whatever their winding.
            fill(evenOdd = true) {
                moveTo(14.6f, 2.6f)
                lineTo(7.4f, 2.6f)
                quadTo(4.6f, 2.6f, 4.6f, 5.4f)
                lineTo(4.6f, 18.6f)
                quadTo(4.6f, 21.4f, 7.4f, 21.4f)
                lineTo(16.6f, 21.4f)
                quadTo(19.4f, 21.4f, 19.4f, 18.6f)
                lineTo(19.4f, 7.4f)
                close()
                // Each slot is 1.8 high with a radius of 0.9, so its ends are fully round. Their
                // centres, at y 12.6 and 16.2, match the outline's text lines.
                roundRect(8.0f, 11.7f, 16.0f, 13.5f, 0.9f)
                roundRect(8.0f, 15.3f, 13.4f, 17.1f, 0.9f)
            }
        }
    }

    /** 成员：轮廓。圆头加肩线形成人物轮廓。 */
    val member: ImageVector by lazy {
        icon("FlexTabMember") {
            // The head spans y 4.4 to 11.8, which leaves a gap above the shoulder arch at y 14.2.
            stroke { circle(12.0f, 8.1f, 3.7f) }
            stroke { shouldersPath() }
        }
    }

    /** 成员 selected：头部和肩部都填充并描边。 */
    val memberFilled: ImageVector by lazy {
        icon("FlexTabMemberFilled") {
            // With the 2-wide stroke, the head's edge drops to 8.1 + 3.7 + 1 = 12.8 and the
            // shoulders rise to 14.2 − 1 = 13.2, leaving a 0.4 gap.
            filledStroke { circle(12.0f, 8.1f, 3.7f) }
            filledStroke { shouldersPath() }
        }
    }

    /** 整改：旗杆、旗面、底座线和圆点。 */
    val grip: ImageVector by lazy {
        icon("FlexTabGrip") {
            stroke {
                // The pole tip at y 3.8 sits 0.6 above the flag's top at y 4.4.
                moveTo(7.6f, 20.4f)
                lineTo(7.6f, 3.8f)
            }
            stroke { flagPath() }
            stroke {
                // The base line runs from 4.2 to 11.0, so it is centred on the pole at x 7.6.
                moveTo(4.2f, 20.4f)
                lineTo(11.0f, 20.4f)
            }
            stroke { circle(16.9f, 18.2f, 2.2f) }
        }
    }

    /** 整改 selected：旗面和圆点填充，旗杆与底座线仍为描边。 */
    val gripFilled: ImageVector by lazy {
        icon("FlexTabGripFilled") {
            stroke {
                moveTo(7.6f, 20.4f)
                lineTo(7.6f, 3.8f)
            }
            filledStroke { flagPath() }
            stroke {
                moveTo(4.2f, 20.4f)
                lineTo(11.0f, 20.4f)
            }
            filledStroke { circle(16.9f, 18.2f, 2.2f) }
        }
    }

    /**
     * Every corner, the roof apex included, is rounded by a quadratic curve whose control point is
     * the sharp corner.
     */
    private fun PathBuilder.housePath() {
        moveTo(5.1f, 10.1f)
        lineTo(10.9f, 5.3f)
        quadTo(12.0f, 4.4f, 13.1f, 5.3f)
        lineTo(18.9f, 10.1f)
        quadTo(19.6f, 10.7f, 19.6f, 11.6f)
        lineTo(19.6f, 18.0f)
        quadTo(19.6f, 20.0f, 17.6f, 20.0f)
        lineTo(6.4f, 20.0f)
        quadTo(4.4f, 20.0f, 4.4f, 18.0f)
        lineTo(4.4f, 11.6f)
        quadTo(4.4f, 10.7f, 5.1f, 10.1f)
        close()
    }

    /**
     * close() draws the diagonal from (18.4, 8.1) to (14.0, 3.6). The fold stroke in contract
     * joins these same two points.
     */
    private fun PathBuilder.pagePath() {
        moveTo(14.0f, 3.6f)
        lineTo(7.6f, 3.6f)
        quadTo(5.6f, 3.6f, 5.6f, 5.6f)
        lineTo(5.6f, 18.4f)
        quadTo(5.6f, 20.4f, 7.6f, 20.4f)
        lineTo(16.4f, 20.4f)
        quadTo(18.4f, 20.4f, 18.4f, 18.4f)
        lineTo(18.4f, 8.1f)
        close()
    }

    private fun PathBuilder.shouldersPath() {
        moveTo(4.8f, 19.0f)
        // Two quadratic curves meet at (12, 14.2) to form the shoulder arch. The bottom corners
        // are rounded with a radius of 1.
        quadTo(4.8f, 14.2f, 12.0f, 14.2f)
        quadTo(19.2f, 14.2f, 19.2f, 19.0f)
        quadTo(19.2f, 20.0f, 18.2f, 20.0f)
        lineTo(5.8f, 20.0f)
        quadTo(4.8f, 20.0f, 4.8f, 19.0f)
        close()
    }

    private fun PathBuilder.flagPath() {
        // The flag meets the pole at y 4.4 and y 11.8, whose midpoint, 8.1, is where the tip curve
        // is centred. That curve reaches x = 0.25·17 + 0.5·18 + 0.25·17 = 17.5.
        moveTo(7.6f, 4.4f)
        lineTo(17.0f, 7.7f)
        quadTo(18.0f, 8.1f, 17.0f, 8.5f)
        lineTo(7.6f, 11.8f)
        close()
    }

    private fun PathBuilder.menuLines() {
        moveTo(4.6f, 6.4f)
        lineTo(19.4f, 6.4f)
        moveTo(4.6f, 12.0f)
        lineTo(19.4f, 12.0f)
        moveTo(4.6f, 17.6f)
        lineTo(19.4f, 17.6f)
    }

    /**
     * The path runs clockwise in the y-down viewport, with quadratic corners. The radius must be
     * at most half the shorter side, or the straight segments run backward; the handle, 1.8 high
     * with a radius of 0.9, has zero-length sides.
     */
    private fun PathBuilder.roundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        moveTo(left + radius, top)
        lineTo(right - radius, top)
        quadTo(right, top, right, top + radius)
        lineTo(right, bottom - radius)
        quadTo(right, bottom, right - radius, bottom)
        lineTo(left + radius, bottom)
        quadTo(left, bottom, left, bottom - radius)
        lineTo(left, top + radius)
        quadTo(left, top, left + radius, top)
        close()
    }

    private fun PathBuilder.circle(cx: Float, cy: Float, radius: Float) {
        moveTo(cx - radius, cy)
        // A single arc whose end equals its start draws nothing, so the circle is made of two half
        // arcs between opposite points.
        arcTo(radius, radius, 0.0f, isMoreThanHalf = true, isPositiveArc = true, cx + radius, cy)
        arcTo(radius, radius, 0.0f, isMoreThanHalf = true, isPositiveArc = true, cx - radius, cy)
        close()
    }

    private class IconScope(val builder: ImageVector.Builder) {
        /**
         * Only a stroke is set here, with no fill. Each call builds a new PathBuilder, so subpaths
         * never join across calls.
         */
        fun stroke(width: Float = 2.0f, block: PathBuilder.() -> Unit) {
            builder.addPath(
                pathData = PathBuilder().apply(block).nodes,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }

        /**
         * The stroke width is fixed at 2, so the painted shape extends 1 unit beyond the path.
         */
        fun filledStroke(block: PathBuilder.() -> Unit) {
            builder.addPath(
                pathData = PathBuilder().apply(block).nodes,
                fill = SolidColor(Color.Black),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }

        /**
         * No stroke is set, so the painted area is exactly the path.
         */
        fun fill(evenOdd: Boolean = false, block: PathBuilder.() -> Unit) {
            builder.addPath(
                pathData = PathBuilder().apply(block).nodes,
                pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
                fill = SolidColor(Color.Black),
            )
        }
    }

    private fun icon(name: String, content: IconScope.() -> Unit): ImageVector {
        // The 24dp default size equals the 24-unit viewport, so one path unit is drawn as 1dp.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Every addPath must happen inside content, because build() is called right after it
        // returns.
        IconScope(builder).content()
        return builder.build()
    }
}
