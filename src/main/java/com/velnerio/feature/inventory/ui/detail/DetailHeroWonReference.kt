/*
 * Wraps KoreanFormat.won as a function object, so a nullable price is formatted through it.
 */
package com.velnerio.feature.inventory.ui.detail

import com.velnerio.core.common.KoreanFormat

internal class DetailHeroWonReference(private val format: KoreanFormat) : (Long?) -> String {
    override fun invoke(price: Long?): String = format.won(price)
}
