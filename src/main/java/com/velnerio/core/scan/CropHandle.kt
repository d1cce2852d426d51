package com.velnerio.core.scan

/**
 * 자르기 인터랙션의 손잡이(handle) 종류. 드래그 중 어떤 손잡이/내부 이동이 눌렸는지를 나타낸다.
 */
internal enum class CropHandle {
    /**
     * A touch that hits nothing. drag() then returns the rect unchanged.
     */
    None,
    Move,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
    Left,
    Top,
    Right,
    Bottom,
}
