package com.velnerio.core.ui.components

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.modifiers.TextAutoSizeLayoutScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 미리 정해진 폰트 크기 목록을 순서대로 순회하며 텍스트가 컨테이너 안에 들어오는
 * 첫 크기를 선택하는 autosize 구현체. 모두 넘치면 마지막 크기를 쓴다.
 * 입력 sizes 는 내림차순이어야 한다.
 */
internal class PresetTextAutoSize(
    private val sizes: List<TextUnit>,
) : TextAutoSize {
    /**
     * Runs one layout per size until one fits, so cost grows with list length. An empty list
     * throws at last().
     */
    override fun TextAutoSizeLayoutScope.getFontSize(constraints: Constraints, text: AnnotatedString): TextUnit {
        for (size in sizes) {
            val result = performLayout(constraints = constraints, text = text, fontSize = size)
            if (!result.overflows()) return size
        }
        return sizes.last()
    }

    /**
     * Instances built from equal size lists compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is PresetTextAutoSize && other.sizes == sizes

    override fun hashCode(): Int = sizes.hashCode()

    companion object {
        /** [from] 에서 1sp 씩 감소, 마지막에 [to] 를 넣은 내림차순 크기를 생성. */
        fun descending(from: TextUnit, to: TextUnit): PresetTextAutoSize {
            val list = mutableListOf<TextUnit>()
            var size = from.value
            // The 0.01 margin stops a value equal to `to` from being added twice. For example,
            // 16sp to 12sp gives 16, 15, 14, 13, 12. If from ≤ to, the list is just [to].
            while (size > to.value + 0.01f) {
                list.add(size.sp)
                size -= 1f
            }
            list.add(to)
            return PresetTextAutoSize(list)
        }
    }
}
