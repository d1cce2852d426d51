package com.velnerio.core.scan

/** Opens a system picker for images from the gallery or from files. */
interface ImagePickerHandle {
    fun pickFromGallery()
    fun pickFromFiles()
    /**
     * Passing Camera opens no picker and does nothing.
     */
    fun pick(source: ScanSource) {
        when (source) {
            ScanSource.Gallery -> pickFromGallery()
            ScanSource.Files -> pickFromFiles()
            ScanSource.Camera -> Unit // the camera is not handled by the picker
        }
    }
}
