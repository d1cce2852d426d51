/*
 * Holds one recognised text line with its id, text and normalised box.
 */
package com.velnerio.core.scan

import com.velnerio.core.common.NormRect

/**
 * toHints copies all three fields unchanged into each OcrHintLine.
 */
data class OcrLine(val id: String, val text: String, val box: NormRect)
