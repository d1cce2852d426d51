package com.openai.helpers

// No-op callback used when finishing a write.
internal object NoOpWrite : () -> Unit {

    /**
     * A single shared object, so each use allocates nothing.
     */
    override fun invoke() = Unit
}
