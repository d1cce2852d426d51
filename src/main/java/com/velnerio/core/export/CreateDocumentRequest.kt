/*
 * Holds the file name and MIME type for a document to create.
 */
package com.velnerio.core.export

data class CreateDocumentRequest(
    val fileName: String,
    val mimeType: String,
)
