/*
 * Exposes KoreanFormat.won as a lambda turning a nullable Long amount into text.
 */
package com.velnerio.feature.inventory.ui.list

import com.velnerio.core.common.KoreanFormat

internal inline fun KoreanWonFormatter(
    format: KoreanFormat,
): (Long?) -> String = { format.won(it) }
