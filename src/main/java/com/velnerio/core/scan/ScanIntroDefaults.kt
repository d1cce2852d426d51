package com.velnerio.core.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CropFree
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.WbSunny

import com.velnerio.core.ui.components.PastelTone

/**
 * Holds the fixed texts for the scan intro screen: two button labels and three tips.
 */
object ScanIntroDefaults {
    const val SkipNextTimeText = "다음부터는 바로 스캔할게요"

    const val StartText = "스캔 시작"

    /**
     * Each ScanTip pairs an icon, a short title, a one-line hint and a pastel tone. The list keeps
     * the order written here.
     */
    val Tips: List<ScanTip> = listOf(
        ScanTip(
            Icons.Rounded.Description,
            "종이를 평평하게",
            "구김을 펴고 평평한 곳에 올려 주세요",
            PastelTone.Blue
        ),
        ScanTip(
            Icons.Rounded.WbSunny,
            "밝은 곳에서",
            "그림자가 지지 않게 밝은 곳에서 찍어 주세요",
            PastelTone.Orange
        ),
        ScanTip(
            Icons.Rounded.CropFree,
            "네 모서리가 보이게",
            "종이 네 모서리가 화면에 모두 들어오게 해 주세요",
            PastelTone.Green
        )
    )
}
