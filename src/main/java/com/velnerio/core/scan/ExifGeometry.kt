/*
 * Converts sizes, points and rectangles between a photo's stored pixel layout and its
 * EXIF-corrected upright view. It covers the eight EXIF orientation codes, and unknown codes are
 * treated as NORMAL through sanitize. The two point functions are exact inverses. The rect
 * functions build on them by mapping two opposite corners and reordering the result.
 */
package com.velnerio.core.scan

import com.velnerio.core.common.NormRect

/**
 * EXIF Orientation(1~8) 변환 — 저장된 픽셀과 표시(업라이트) 공간 사이.
 *
 * 좌표계(정규화 [0,1]²):
 *  - stored(s,t): 디스크에 저장된 픽셀 기준 좌표
 *  - upright(u,v): EXIF를 적용해 보여준 업라이트 공간 좌표
 */
object ExifGeometry {
    const val NORMAL = 1
    const val FLIP_HORIZONTAL = 2
    const val ROTATE_180 = 3
    const val FLIP_VERTICAL = 4
    const val TRANSPOSE = 5
    const val ROTATE_90 = 6
    const val TRANSVERSE = 7
    const val ROTATE_270 = 8

    /** 범위(1~8)를 벗어난 값은 NORMAL로 본다. */
    fun sanitize(orientation: Int): Int =
        if (orientation in 1..8) orientation else NORMAL

    /** 저장 픽셀과 업라이트 사이에 가로/세로 축이 바뀌는지 여부(5~8). */
    fun swapsAxes(orientation: Int): Boolean = when (sanitize(orientation)) {
        // Codes 5 to 8 exchange width and height, so uprightSize(4000, 3000, 6) returns 3000 to
        // 4000.
        TRANSPOSE, ROTATE_90, TRANSVERSE, ROTATE_270 -> true
        else -> false
    }

    /**
     * 저장 픽셀 크기 → 업라이트에서의 크기. 축이 바뀌는 방향이면 가로/세로를 맞바꾼다.
     */
    fun uprightSize(storedWidth: Int, storedHeight: Int, orientation: Int): Pair<Int, Int> =
        if (swapsAxes(orientation)) storedHeight to storedWidth
        else storedWidth to storedHeight

    /**
     * 업라이트 정규화 좌표 → 저장 정규화 좌표. EXIF 회전/반전 변환을 적용한다.
     */
    fun uprightPointToStored(u: Float, v: Float, orientation: Int): Pair<Float, Float> =
        when (sanitize(orientation)) {
            FLIP_HORIZONTAL -> (1f - u) to v
            ROTATE_180 -> (1f - u) to (1f - v)
            FLIP_VERTICAL -> u to (1f - v)
            TRANSPOSE -> v to u
            // For example, upright (0.25, 0.1) with code 6 maps to stored (0.1, 0.75).
            ROTATE_90 -> v to (1f - u)
            TRANSVERSE -> (1f - v) to (1f - u)
            ROTATE_270 -> (1f - v) to u
            else -> u to v
        }

    /**
     * 저장 정규화 좌표 → 업라이트 정규화 좌표. [uprightPointToStored]의 역변환이다.
     */
    fun storedPointToUpright(s: Float, t: Float, orientation: Int): Pair<Float, Float> =
        when (sanitize(orientation)) {
            FLIP_HORIZONTAL -> (1f - s) to t
            ROTATE_180 -> (1f - s) to (1f - t)
            FLIP_VERTICAL -> s to (1f - t)
            TRANSPOSE -> t to s
            // Undoes case 6, turning stored (0.1, 0.75) back into upright (0.25, 0.1). Editing one
            // table without the other breaks this round trip.
            ROTATE_90 -> (1f - t) to s
            TRANSVERSE -> (1f - t) to (1f - s)
            ROTATE_270 -> t to (1f - s)
            else -> s to t
        }

    /** 업라이트 정규화 rect → 저장 정규화 rect. */
    fun uprightRectToStored(rect: NormRect, orientation: Int): NormRect {
        // 회전/반전으로 꼭짓점 순서가 바뀔 수 있으므로 두 꼭짓점을 매핑한 뒤 min/max로 재정렬한다.
        val (ax, ay) = uprightPointToStored(rect.left, rect.top, orientation)
        val (bx, by) = uprightPointToStored(rect.right, rect.bottom, orientation)
        // Example with code 6: the upright rect (0.2, 0.1)-(0.6, 0.3) maps its corners to (0.1,
        // 0.8) and (0.3, 0.4). Min/max then gives (0.1, 0.4)-(0.3, 0.8), which keeps top from
        // exceeding bottom.
        return NormRect(
            left = minOf(ax, bx),
            top = minOf(ay, by),
            right = maxOf(ax, bx),
            bottom = maxOf(ay, by),
        ).normalized()
    }

    /** 저장 정규화 rect → 업라이트 정규화 rect. */
    fun storedRectToUpright(rect: NormRect, orientation: Int): NormRect {
        val (ax, ay) = storedPointToUpright(rect.left, rect.top, orientation)
        val (bx, by) = storedPointToUpright(rect.right, rect.bottom, orientation)
        // Uses the same corner-then-reorder approach, driven by the inverse point table.
        return NormRect(
            left = minOf(ax, bx),
            top = minOf(ay, by),
            right = maxOf(ax, bx),
            bottom = maxOf(ay, by),
        ).normalized()
    }
}
