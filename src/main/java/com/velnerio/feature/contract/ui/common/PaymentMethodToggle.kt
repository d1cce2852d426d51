/*
 * A function object for payment chip taps that passes each tapped PaymentMethod, with the held
 * method-name state, to paymentSheetToggle.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.runtime.MutableState

import com.velnerio.feature.contract.data.PaymentMethod

// 결제수단 칩 선택·해제 → 시트 토글
internal class PaymentMethodToggle(
    private val methodNames: MutableState<List<String>>,
) : (PaymentMethod) -> Unit {
    override fun invoke(method: PaymentMethod) {
        paymentSheetToggle(methodNames, method)
    }
}
