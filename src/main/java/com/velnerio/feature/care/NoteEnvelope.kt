package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** Wrapper that holds a single note in a `note` field. */
@Serializable
internal data class NoteEnvelope(val note: ProNote)
