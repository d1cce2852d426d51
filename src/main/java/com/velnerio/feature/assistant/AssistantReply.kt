package com.velnerio.feature.assistant

/**
 * The outcome of one round trip to the model. [Answered] carries the answer; [Failed] already
 * carries the phase the UI should show.
 */
sealed interface AssistantReply {
    data class Answered(val answer: AssistantAnswer) : AssistantReply

    /**
     * Carries a ready Error phase, so callers show it without mapping.
     */
    data class Failed(val phase: AssistantPhase.Error) : AssistantReply
}
