package com.velnerio.feature.contract.server

import java.io.File

/** 경로가 일반 파일인지 확인 */
internal fun isFileThere(path: String): Boolean = File(path).isFile()
