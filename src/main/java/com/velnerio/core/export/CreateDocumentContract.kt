/*
 * Launches the system create-document picker for a CreateDocumentRequest: the stock CreateDocument
 * contract builds the intent from the suggested file name, then setType swaps its wildcard type
 * for the request's MIME type; the picked Uri, or null, passes through.
 */
package com.velnerio.core.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** SAF "create document" with the MIME type and suggested name of each request. */
internal class CreateDocumentContract : ActivityResultContract<CreateDocumentRequest, Uri?>() {
    private val base = ActivityResultContracts.CreateDocument("*/*")

    override fun createIntent(context: Context, input: CreateDocumentRequest): Intent =
        base.createIntent(context, input.fileName).setType(input.mimeType)

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? = base.parseResult(resultCode, intent)
}
