package com.velnerio.core.server.platform

import java.io.File

/** [target] 이 존재하는 파일이고 길이>0 이면 true. */
internal fun isNonEmptyFile(target: File): Boolean = target.isFile && target.length() > 0L
