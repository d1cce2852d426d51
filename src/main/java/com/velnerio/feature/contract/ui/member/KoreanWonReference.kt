/*
 * Wraps KoreanFormat.won as a bound one-argument function usable wherever a Function1<Long?,
 * String?> is expected.
 */
package com.velnerio.feature.contract.ui.member

import com.velnerio.core.common.KoreanFormat
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class KoreanWonReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, KoreanFormat::class.java, "won", "won(Ljava/lang/Long;)Ljava/lang/String;", 0),
    Function1<Long?, String?> {
    /**
     * A receiver that is not a KoreanFormat makes this cast throw ClassCastException.
     */
    override fun invoke(p1: Long?): String? = (this.receiver as KoreanFormat).won(p1)
}
