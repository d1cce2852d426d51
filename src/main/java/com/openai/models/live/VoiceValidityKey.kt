package com.openai.models.live

// Selector used to rank voice candidates by validity during deserialization.
internal object VoiceValidityKey : Function1<MediaSessionConfig.Audio.Output.Voice, Int?> {
  /**
   * Returns null whenever validity() does, so callers must handle a null rank.
   */
  override fun invoke(it: MediaSessionConfig.Audio.Output.Voice) = it.validity()
}
