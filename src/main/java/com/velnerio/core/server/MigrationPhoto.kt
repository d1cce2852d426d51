package com.velnerio.core.server

import java.io.File

/**
 * A photo blob described by [spec]. [original] is the source file; [clean] is an optional clean copy.
 */
public data class MigrationPhoto(
    val spec: MediaSpec,
    val original: File,
    val clean: File? = null,
)
