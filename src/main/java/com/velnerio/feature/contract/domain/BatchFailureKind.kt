package com.velnerio.feature.contract.domain

import kotlinx.serialization.Serializable

/**
 * 배치가 걸렸을 때 실패가 무슨 분류인지.
 *
 * [stopsBatch] 가 참인 종류는 배치 전체를 멈추고, 거짓인 종류는 그 건만 실패로 둔다.
 */
@Serializable
enum class BatchFailureKind(val stopsBatch: Boolean) {
    /** 로그인하지 않은 것. */
    NoAccount(stopsBatch = true),

    /** 과금 한도를 넘겼다. */
    Credit(stopsBatch = true),

    /** 키가 틀렸거나 권한·모델을 쓸 수 없다. */
    KeyInvalid(stopsBatch = true),

    /** 일시적. 혼자 둔다. */
    Temporary(stopsBatch = false),

    /** 이미지를 못 읽음. 혼자 둔다. */
    ImageMissing(stopsBatch = false),

    /** 그 밖의 실패. 혼자 둔다. */
    Other(stopsBatch = false),
}
