package com.velnerio.core.scan

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/**
 * CreateDocument whose MIME type follows the extension of the suggested file name.
 */
internal class ImageDocumentContract : ActivityResultContracts.CreateDocument("image/jpeg") {
    /**
     * A name without a dot is treated as "jpg". Unknown extensions map to image/jpeg.
     */
    override fun createIntent(context: Context, input: String): Intent =
        super.createIntent(context, input).setType(
            FileNames.mimeTypeForExtension(input.substringAfterLast('.', "jpg")),
        )
}
