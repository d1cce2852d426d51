package com.velnerio.feature.contract.ui.common

/** 계약 화면 전반이 쓰는 칩 종류(경로·지급·경고)입니다. */
internal enum class ChipKind { Route, Payment, Warning }
