package com.velnerio.core.server.platform

import java.io.File

/** [original] 의 바이트 크기. */
internal fun originalSize(original: File): Long = original.length()
