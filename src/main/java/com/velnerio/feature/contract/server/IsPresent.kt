package com.velnerio.feature.contract.server

import java.io.File

/** 某一张扫描是否仍在本地。 */
internal suspend fun isPresent(path: String): Boolean = File(path).isFile
