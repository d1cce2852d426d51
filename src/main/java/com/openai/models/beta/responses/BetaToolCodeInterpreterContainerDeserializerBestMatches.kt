package com.openai.models.beta.responses

/**
 * Maps a code-interpreter Container to its validity() value, a nullable Int passed back unchanged.
 */
internal object BetaToolCodeInterpreterContainerDeserializerBestMatches :
    (BetaTool.CodeInterpreter.Container) -> Int? {

    override fun invoke(it: BetaTool.CodeInterpreter.Container): Int? = it.validity()
}
