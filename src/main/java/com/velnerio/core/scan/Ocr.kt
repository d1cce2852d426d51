package com.velnerio.core.scan

import com.velnerio.core.ai.OcrHintLine

/** Converts each OCR line into a hint line with the same id, text and box. */
fun OcrResult.toHints(): List<OcrHintLine> = lines.map { OcrHintLine(it.id, it.text, it.box) }
