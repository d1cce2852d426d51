/*
 * True only for an existing regular file, never for a directory.
 */
package com.velnerio.feature.contract.server

import java.io.File

internal fun isCleanFileThere(file: File): Boolean = file.isFile()
