/*
 * Turns each AiError case into a BatchFailureKind, whose stopsBatch flag decides whether the whole
 * batch halts. It also holds fixed BatchFailure values, with no provider, for failures that have
 * no AiError.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.ai.AiError

/**
 * AiError 를 배치가 쓰는 실패 분류로 접는다.
 */
object BatchFailures {

    /**
     * ServerRefused is split by its reason, and blocksAll is checked before temporary. A reason
     * with both flags set becomes KeyInvalid and stops the batch.
     */
    fun kindOf(error: AiError): BatchFailureKind = when (error) {
        is AiError.NotLoggedIn -> BatchFailureKind.NoAccount
        is AiError.InsufficientCredit -> BatchFailureKind.Credit
        is AiError.InvalidKey, is AiError.PermissionDenied, is AiError.ModelUnavailable ->
            BatchFailureKind.KeyInvalid
        is AiError.RateLimited, is AiError.Overloaded, is AiError.Network ->
            BatchFailureKind.Temporary
        is AiError.ImageProblem, is AiError.Refused, is AiError.BadResponse, is AiError.Unknown ->
            BatchFailureKind.Other
        is AiError.ServerRefused ->
            if (error.reason.blocksAll) BatchFailureKind.KeyInvalid
            else if (error.reason.temporary) BatchFailureKind.Temporary
            else BatchFailureKind.Other
    }

    val noAccount = BatchFailure(
        BatchFailureKind.NoAccount,
        "AI 계정이 연결되지 않았어요",
        null,
    )

    val imageMissing = BatchFailure(
        BatchFailureKind.ImageMissing,
        "이미지를 찾을 수 없어요",
        null,
    )

    val unexpected = BatchFailure(
        BatchFailureKind.Other,
        "분석 중 문제가 생겼어요",
        null,
    )
}
