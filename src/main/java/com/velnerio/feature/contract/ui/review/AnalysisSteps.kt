package com.velnerio.feature.contract.ui.review

/** ★ 分析步骤: 0=OCR, 1=AI 识别, 2=构建结果, 3=完成. */
internal object AnalysisSteps { const val OCR = 0; const val AI = 1; const val BUILD = 2; const val DONE = 3 }
