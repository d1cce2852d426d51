/*
 * Holds string constants naming media forms, compared by exact value.
 */
package com.velnerio.core.server

/**
 * Media variant identifiers.
 */
public object MediaVariant {
    public const val CLEAN: String = "clean"
    public const val ORIGINAL: String = "original"
    public const val THUMB: String = "thumb"
}
