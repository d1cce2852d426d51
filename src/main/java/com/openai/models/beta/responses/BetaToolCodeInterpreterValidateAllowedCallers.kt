package com.openai.models.beta.responses

/**
 * Calls validate on each allowed caller in list order; an empty list performs no checks.
 */
internal object BetaToolCodeInterpreterValidateAllowedCallers :
    (List<BetaTool.CodeInterpreter.AllowedCaller>) -> Unit {

    override fun invoke(it: List<BetaTool.CodeInterpreter.AllowedCaller>) {
        it.forEach { it.validate() }
    }
}
