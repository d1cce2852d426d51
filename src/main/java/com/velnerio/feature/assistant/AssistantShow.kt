package com.velnerio.feature.assistant

import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTarget

/** A screen to spotlight, and the nav route that opens it. */
data class AssistantShow(val ref: String, val label: String, val route: Any) {
    companion object {
        /** The spotlight an [AssistantTarget] resolves to. */
        fun of(target: AssistantTarget): AssistantShow =
            AssistantShow(ref = target.ref, label = target.screenLabel, route = target.route)

        /**
         * Builds the spotlight straight from a screen: its label fills the field a target fills
         * from screenLabel.
         */
        fun of(screen: AssistantScreen): AssistantShow =
            AssistantShow(ref = screen.ref, label = screen.label, route = screen.route)
    }
}
