@file:JvmName("InventoryFeatureKt")

package com.velnerio.feature.inventory

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Переходим, только пока исходный экран в состоянии RESUMED.
internal fun NavHostController.navigateFrom(fromEntry: NavBackStackEntry, route: Any) {
    // A second tap during a screen transition cannot push the route twice.
    if (fromEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) navigate(route)
}

// Выходим, только если текущий экран — именно переданный entry.
internal fun NavHostController.popIfCurrent(entry: NavBackStackEntry) {
    // A late callback cannot pop a screen that has replaced this one.
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}
