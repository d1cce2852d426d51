package com.velnerio.app.eval

/**
 * One scripted user turn plus the behaviour it must elicit. [before] messages come first so
 * the case's question runs in a multi-turn session.
 */
data class AssistantEvalCase(
  val id: String,
  val question: String,
  /** Prior user turns sent before [question]. */
  val before: List<String> = emptyList(),
  val expect: EvalExpect = EvalExpect(),
  /** Handlers to register for this case. */
  val requiresTools: List<String> = emptyList(),
)
