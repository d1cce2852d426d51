/*
 * Exposes the view model's file lookup as a callable object and passes its nullable File straight
 * through.
 */
package com.velnerio.feature.care

import java.io.File

internal class NoteFileLoader(private val viewModel: MemberDetailViewModel) {
    suspend operator fun invoke(fileId: String, name: String): File? = viewModel.file(fileId, name)
}
