/*
 * Behaves like JoinRouteToggle: a function object passing each tapped JoinRoute, with the held
 * route-name state, to joinRouteSheetToggle.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.runtime.MutableState

import com.velnerio.feature.contract.data.JoinRoute

// 합류 경로 칩 선택·해제 → 시트 토글
internal class JoinRouteToggle2(
    private val routeNames: MutableState<List<String>>,
) : (JoinRoute) -> Unit {
    override fun invoke(route: JoinRoute) {
        joinRouteSheetToggle(routeNames, route)
    }
}
