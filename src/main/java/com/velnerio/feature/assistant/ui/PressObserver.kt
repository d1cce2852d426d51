package com.velnerio.feature.assistant.ui

import androidx.compose.ui.Modifier

/**
 * Fires [onPress] when a finger goes down anywhere within this area, without consuming the event —
 * so it still reaches the element actually being tapped.
 */
internal fun Modifier.observePresses(onPress: () -> Unit): Modifier = then(ObservePressesElement(onPress))
