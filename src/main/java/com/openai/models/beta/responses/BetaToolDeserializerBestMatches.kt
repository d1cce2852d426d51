package com.openai.models.beta.responses

/**
 * Maps a BetaTool to its validity() value, returned unchanged as a nullable Int.
 */
internal object BetaToolDeserializerBestMatches : (BetaTool) -> Int? {

    override fun invoke(it: BetaTool): Int? = it.validity()
}
