package com.velnerio.feature.assistant

/**
 * The reasons on-device speech can fail.
 */
enum class SpeechError {
    /**
     * NoMatch and Other always keep non-blank heard text; see usesHeardText.
     */
    NoMatch,
    Network,
    Permission,
    Unavailable,
    Other,
}
