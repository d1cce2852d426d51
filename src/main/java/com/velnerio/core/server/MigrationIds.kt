/*
 * Derives stable UUIDv5 strings by hashing the install id and a kind-prefixed local key under one
 * fixed namespace; every kind helper goes through of, which calls uuid5.
 */
package com.velnerio.core.server

import java.security.MessageDigest

/**
 * Deterministic UUIDv5 identifiers (RFC 4122 §4.3, SHA-1). The same [installId] + local key always
 * yields the same id.
 */
public class MigrationIds(public val installId: String) {

    /** All derivation goes through here. */
    public fun of(kindAndKey: String): String = uuid5(NAMESPACE, "$installId:$kindAndKey")

    /**
     * Prefixes keep equal keys of different kinds, such as inv:7 and contract:7, apart.
     */
    public fun inventory(localId: Long): String = of("inv:$localId")

    public fun stockRow(localId: Long): String = of("stockrow:$localId")

    public fun contract(localId: Long): String = of("contract:$localId")

    public fun member(groupKey: String): String = of("member:$groupKey")

    public fun media(relativePath: String): String = of("media:$relativePath")

    public companion object {
        /** Root namespace for derived ids. */
        public const val NAMESPACE: String = "6f0e1c1a-5b7e-4a54-9d0b-2f6c1e7a9b10"

        public fun uuid5(namespace: String, name: String): String {
            // Dashes are stripped and hex pairs parsed; a non-hex character throws before the size
            // check.
            val namespaceBytes = namespace.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            require(namespaceBytes.size == 16) { "namespace must be a UUID" }
            val digest = MessageDigest.getInstance("SHA-1")
                .run {
                    update(namespaceBytes)
                    update(name.toByteArray(Charsets.UTF_8))
                    digest()
                }.copyOf(16)
            digest[6] = (digest[6].toInt() and 0x0F or 0x50).toByte() // version 5
            // The top two bits become binary 10.
            digest[8] = (digest[8].toInt() and 0x3F or 0x80).toByte() // RFC 4122 variant
            // Hex output is lowercase, split 8-4-4-4-12 into the standard form.
            val hex = digest.joinToString("") { "%02x".format(it) }
            return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20)}"
        }
    }
}
