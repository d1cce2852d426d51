package com.velnerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Icon3D

/** Cache holder for the composable lambda singletons in [FlexNavHost]. */
@Suppress("ClassName", "unused")
object ComposableSingletonsFlexNavHostKt {
    /** The brand mark at 40 dp. */
    val brandMarkIcon: @Composable () -> Unit = {
        Icon3D(
            FlexImages.brandMark,
            size = 40.dp,
            contentDescription = "FLEX HELPER"
        )
    }
}
