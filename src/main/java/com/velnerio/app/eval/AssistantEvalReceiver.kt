package com.velnerio.app.eval

import com.velnerio.core.ai.AiError

/**
 * Caps the error text at 160 characters; shorter text passes unchanged.
 */
private fun AiError.detail(): String = toString().take(160)
