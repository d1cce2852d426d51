/*
 * Keeps a single token in a field that the suspend read, write and clear calls access directly.
 */
package com.velnerio.core.server

/** Реализация [TokenVault], хранящая токен в памяти. */
class InMemoryTokenVault(initial: String? = null) : TokenVault {
    /**
     * Volatile, so a token written on one thread is seen by reads on others.
     */
    @Volatile
    var value: String? = initial
        private set
    override suspend fun read(): String? = value
    override suspend fun write(value: String) { this.value = value }
    override suspend fun clear() { value = null }
}
