/*
 * Shape whose outline is the bounds shrunk by fixed horizontal and vertical insets, with the same
 * corner radius on both axes.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * 좌우 [horizontal]·상하 [vertical] 만큼 안쪽으로 들어간 사각형의 모서리를 [radius] 만큼 라운딩한 모양.
 * inset 은 각 방향 크기의 절반을 넘지 않는다.
 */
class InsetRoundedShape(
    private val horizontal: Dp,
    private val vertical: Dp,
    private val radius: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Each inset is capped at half of its side, so the rect never inverts. For example, a
        // width of 100px with a horizontal inset of 60px gives h = 50, so left and right are both
        // 50, a zero-width rect.
        val h = with(density) { horizontal.toPx() }.coerceAtMost(size.width / 2f)
        val v = with(density) { vertical.toPx() }.coerceAtMost(size.height / 2f)
        // The radius is converted to pixels but not clamped.
        val r = with(density) { radius.toPx() }
        return Outline.Rounded(
            RoundRect(
                rect = Rect(
                    left = h,
                    top = v,
                    right = size.width - h,
                    bottom = size.height - v,
                ),
                radiusX = r,
                radiusY = r,
            ),
        )
    }
}
