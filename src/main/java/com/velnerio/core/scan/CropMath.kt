package com.velnerio.core.scan

import com.velnerio.core.common.NormRect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 자르기 사각형의 순수 연산부. 모든 좌표는 이미지에 대한 정규화(0..1) 좌표이다.
 * 손잡이 판정(히트테스트)과 드래그 적용, 최소 크기 보장을 담당한다.
 */
internal object CropMath {

    /**
     * 터치 지점 [x]/[y](정규화 좌표)가 어떤 손잡이를 건드렸는가.
     * [l]/[t]/[r]/[b] 는 자르기 영역의 정규화 좌표. [radius] 는 손잡이 히트 반경(정규화 단위).
     *
     * 우선순위: 네 코너 → 네 변(가장 가까운 것) → 영역 내부(이동).
     * 어디에도 해당하지 않으면 [CropHandle.None].
     */
    fun hitTest(x: Float, y: Float, l: Float, t: Float, r: Float, b: Float, radius: Float): CropHandle {
        // 1) 네 코너 — 가장 가까운 코너가 반경 안이면 그 코너.
        val corners = listOf(
            CropHandle.TopLeft to (l to t),
            CropHandle.TopRight to (r to t),
            CropHandle.BottomLeft to (l to b),
            CropHandle.BottomRight to (r to b),
        )
        // Corners are tested before sides, so where a corner's and a side's radius overlap, the
        // corner wins.
        val corner = corners
            .map { (handle, point) ->
                val distance = Math.hypot((x - point.first).toDouble(), (y - point.second).toDouble()).toFloat()
                handle to distance
            }
            .filter { it.second <= radius }
            .minByOrNull { it.second }
        if (corner != null) return corner.first

        // 2) 네 변 — 영역을 반경만큼 넓힌 범위 안에서, 가장 가까운 변이 반경 안이면 그 변.
        val withinHorizontal = x >= l - radius && x <= r + radius
        // A side only counts if the touch is inside the rect widened by radius on the other axis.
        // A touch far along an edge's extension grabs nothing.
        val withinVertical = y >= t - radius && y <= b + radius
        val sideCandidates = listOfNotNull(
            // 좌/우 변: 세로 구간 안에 있을 때만.
            if (withinVertical) CropHandle.Left to abs(x - l) else null,
            if (withinVertical) CropHandle.Right to abs(x - r) else null,
            // 상/하 변: 가로 구간 안에 있을 때만.
            if (withinHorizontal) CropHandle.Top to abs(y - t) else null,
            if (withinHorizontal) CropHandle.Bottom to abs(y - b) else null,
        )
        val side = sideCandidates
            .filter { it.second <= radius }
            .minByOrNull { it.second }
        if (side != null) {
            // 단, 터치가 영역 내부에 있고 변까지 거리가 반경의 0.6배보다 멀면 변 리사이즈가 아니라
            // 이동으로 넘겨, 안쪽 터치가 변에 잘못 잡히지 않게 한다.
            val deepInside = x > l && x < r && y > t && y < b
            // With radius 0.05, an inside touch 0.04 from the left edge becomes Move, while one
            // 0.02 away stays Left.
            if (!(deepInside && side.second > radius * 0.6f)) {
                return side.first
            }
        }

        // 3) 영역 내부 — 안을 잡으면 이동.
        if (x in l..r && y in t..b) return CropHandle.Move
        return CropHandle.None
    }

    /**
     * 손잡이를 [dx]/[dy](정규화 드래그량)만큼 끌었을 때의 새 자르기 사각형.
     * [start] 는 먼저 정규화한다. [CropHandle.Move] 는 크기를 유지한 채 0..1 안에서 옮기고,
     * 변/코너 손잡이는 해당 변만 옮기되 [minWidth]/[minHeight] 를 지키며 0..1 안으로 클램프한다.
     * [CropHandle.None] 이면 그대로 둔다.
     */
    fun drag(
        start: NormRect,
        handle: CropHandle,
        dx: Float,
        dy: Float,
        minWidth: Float,
        minHeight: Float,
    ): NormRect {
        val rect = start.normalized()
        if (handle == CropHandle.None) return rect

        if (handle == CropHandle.Move) {
            val width = rect.width
            val height = rect.height
            // The max(0, ...) keeps the range valid when width exceeds 1. With width 0.4, left
            // cannot pass 0.6.
            val newLeft = (rect.left + dx).coerceIn(0f, max(0f, 1f - width))
            val newTop = (rect.top + dy).coerceIn(0f, max(0f, 1f - height))
            return NormRect(newLeft, newTop, newLeft + width, newTop + height)
        }

        // 리사이즈: 잡은 손잡이가 건드리는 변만 끌고 나머지 변은 고정한다.
        val moveLeft = handle == CropHandle.Left || handle == CropHandle.TopLeft || handle == CropHandle.BottomLeft
        val moveRight = handle == CropHandle.Right || handle == CropHandle.TopRight || handle == CropHandle.BottomRight
        val moveTop = handle == CropHandle.Top || handle == CropHandle.TopLeft || handle == CropHandle.TopRight
        val moveBottom = handle == CropHandle.Bottom || handle == CropHandle.BottomLeft || handle == CropHandle.BottomRight

        var left = rect.left
        var top = rect.top
        var right = rect.right
        var bottom = rect.bottom

        // Each limit uses the opposite edge, which this handle never moves. With right 0.5 and
        // minWidth 0.1, left stays within 0..0.4.
        if (moveLeft) left = clampLow(rect.left + dx, right - minWidth)
        if (moveRight) right = clampHigh(rect.right + dx, left + minWidth)
        if (moveTop) top = clampLow(rect.top + dy, bottom - minHeight)
        if (moveBottom) bottom = clampHigh(rect.bottom + dy, top + minHeight)

        return NormRect(left, top, right, bottom)
    }

    /**
     * 사각형이 최소 폭/높이(각각 최대 1)를 넘도록 보장한다. 모자라면 중심을 기준으로 최소 크기까지 키우고
     * 0..1 안으로 클램프한다.
     */
    fun ensureMinSize(rect: NormRect, minWidth: Float, minHeight: Float): NormRect {
        val r = rect.normalized()
        // Capping at 1 keeps 1-targetW at or above 0, so the coerceIn ranges below stay valid.
        val targetW = max(r.width, min(minWidth, 1f))
        val targetH = max(r.height, min(minHeight, 1f))
        val cx = r.centerX
        val cy = r.centerY
        // With centre 0.95, width 0.05 and minWidth 0.2, left is 0.85, clamped to 0.8, giving
        // 0.8..1.0.
        val left = (cx - targetW / 2f).coerceIn(0f, 1f - targetW)
        val top = (cy - targetH / 2f).coerceIn(0f, 1f - targetH)
        return NormRect(left, top, left + targetW, top + targetH)
    }

    /** low 변 클램프 — 0 과 [lowLimit](반대 변 - 최소 크기) 사이로 묶는다. [lowLimit] 이 0 이하면 0. */
    private fun clampLow(value: Float, lowLimit: Float): Float {
        val lower = 0f
        // If the limit is 0 or below, there is no room, and the edge sits at 0.
        val upper = if (lowLimit > lower) lowLimit else return lower
        return value.coerceIn(lower, upper)
    }

    /** high 변 클램프 — [highLimit](반대 변 + 최소 크기)와 1 사이로 묶는다. [highLimit] 이 1 이상이면 1. */
    private fun clampHigh(value: Float, highLimit: Float): Float {
        val lower = highLimit
        val upper = 1f
        // If the limit reaches 1, the edge is pinned at 1.
        return if (lower >= upper) upper else value.coerceIn(lower, upper)
    }
}
