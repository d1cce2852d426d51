/*
 * Sorts PaymentMethod values by enum declaration position, so payment chips keep the same fixed
 * order.
 */
package com.velnerio.feature.contract.ui.common

import com.velnerio.feature.contract.data.PaymentMethod

// 결제수단 칩을 선언 순서(ordinal)대로 정렬
class PaymentMethodOrderComparator : Comparator<PaymentMethod> {
    override fun compare(
        o1: PaymentMethod,
        o2: PaymentMethod,
    ): Int = o1.ordinal.compareTo(o2.ordinal)
}
