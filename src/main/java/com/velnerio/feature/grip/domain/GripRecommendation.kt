package com.velnerio.feature.grip.domain

/** Kết quả gợi ý grip. */
data class GripRecommendation(
    val answers: GripAnswers,
    val picks: List<RankedGrip>,           //  các lựa chọn đã xếp hạng
    val isPutter: Boolean,                 //  putter đi flow riêng
    val note: String? = null,              //  ghi chú thêm, có thể không có
)
