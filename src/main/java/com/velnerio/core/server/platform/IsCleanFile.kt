package com.velnerio.core.server.platform

import java.io.File

/** [clean] 이 실파일인가. */
internal fun isCleanFile(clean: File): Boolean = clean.isFile
