/*
 * Exception subclass carrying a message and an optional underlying cause.
 */
package com.velnerio.core.server

public class MigrationReadException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
