package com.velnerio.feature.inventory.model

/** 되돌리기 결과 — 비운 줄, 줄인 줄, 이미 없는 줄. */
data class UndoOutcome(val removed: Int, val edited: Int, val missing: Int)
