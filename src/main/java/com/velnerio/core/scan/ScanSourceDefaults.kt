/*
 * Defines the heading and the option list for the scan source picker, one ScanSourceOption per
 * ScanSource in the order Camera, Gallery, Files. Each option pairs Korean copy with a vector
 * icon, a pastel tone and an illustration.
 */
package com.velnerio.core.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.PhotoLibrary
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.PastelTone

object ScanSourceDefaults {
    const val Title = "어떻게 가져올까요?"

    /**
     * Builds a new list on each call. maxItems only goes into the Gallery description text, so 20
     * shows a 20-photo limit, and it is not checked here.
     */
    fun options(
        maxItems: Int = 20,
        cameraDescription: String = "종이 한 장을 카메라로 깔끔하게 스캔해요",
    ): List<ScanSourceOption> = listOf(
        ScanSourceOption(
            source = ScanSource.Camera,
            title = "카메라로 스캔",
            description = cameraDescription,
            icon = Icons.Rounded.DocumentScanner,
            tone = PastelTone.Blue,
            icon3d = FlexImages.flatCamera,
        ),
        ScanSourceOption(
            source = ScanSource.Gallery,
            title = "갤러리에서 가져오기",
            description = "여러 장을 한 번에 골라도 돼요 (최대 ${maxItems}장)",
            icon = Icons.Rounded.PhotoLibrary,
            tone = PastelTone.Green,
            icon3d = FlexImages.flatGallery,
        ),
        ScanSourceOption(
            source = ScanSource.Files,
            title = "파일에서 가져오기",
            description = "사진이나 PDF 파일을 골라요",
            icon = Icons.Rounded.FolderOpen,
            tone = PastelTone.Orange,
            icon3d = FlexImages.flatFile,
        ),
    )
}
