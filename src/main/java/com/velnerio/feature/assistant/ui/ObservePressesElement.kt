/*
 * Modifier element that creates an ObservePressesNode holding the press callback. When Compose
 * finds an element unequal to the previous one, update moves the new callback onto the existing
 * node rather than recreating it.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class ObservePressesElement(
    private val onPress: () -> Unit,
) : ModifierNodeElement<ObservePressesNode>() {
    override fun create(): ObservePressesNode = ObservePressesNode(onPress)

    override fun update(node: ObservePressesNode) {
        node.onPress = onPress
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "observePresses"
    }

    /**
     * Equality depends only on the callback. A fresh lambda instance on each recomposition
     * therefore triggers update, while a remembered lambda leaves the node alone.
     */
    override fun equals(other: Any?): Boolean = other is ObservePressesElement && other.onPress == onPress

    override fun hashCode(): Int = onPress.hashCode()
}
