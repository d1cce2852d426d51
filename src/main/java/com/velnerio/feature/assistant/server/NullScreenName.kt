package com.velnerio.feature.assistant.server

/** A suspending provider that always yields null. */
internal val nullScreenName: suspend () -> String? = { null }
