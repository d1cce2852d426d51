package com.velnerio.core.server.platform

import java.io.File

/** [original] 이 실파일인가. */
internal fun isOriginalFile(original: File): Boolean = original.isFile
