package com.velnerio.core.export

import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * 사진 파일 하나의 원본 픽셀 크기와 EXIF 방향.
 */
internal class ImageInfo(val file: File, val rawWidth: Int, val rawHeight: Int, val orientation: Int) {

    /** EXIF Orientation 5~8이 axes를 뒤집는 값이다(5,7은 transpose 계열). */
    val swapsAxes: Boolean get() = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE

    /** EXIF 적용 후 사람이 보는 방향의 가로 픽셀. */
    val displayWidth: Int get() = if (swapsAxes) rawHeight else rawWidth

    /**
     * For 90°, 270°, transpose and transverse, the width and height are swapped. A 4000×3000 raw
     * photo tagged ROTATE_90 displays as 3000×4000.
     */
    val displayHeight: Int get() = if (swapsAxes) rawWidth else rawHeight
}
