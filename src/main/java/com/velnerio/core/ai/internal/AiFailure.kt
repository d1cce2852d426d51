/*
 * Carries an AiError as an exception, messaged with its class's simple name.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiError

internal class AiFailure(val error: AiError) : RuntimeException(error::class.java.simpleName)
