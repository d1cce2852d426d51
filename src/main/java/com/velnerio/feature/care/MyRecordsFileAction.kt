/*
 * Exposes the view model's file lookup as a suspend callback that returns a nullable File.
 */
package com.velnerio.feature.care

import java.io.File

class MyRecordsFileAction(private val model: MyRecordsViewModel) : suspend (String, String) -> File? {
    override suspend fun invoke(fileId: String, fileName: String): File? = model.file(fileId, fileName)
}
