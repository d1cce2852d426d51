/*
 * Holds three fixed composable lambdas for the all-menu screen so the same instances are reused
 * instead of rebuilt. The first renders a tab bar slot. The other two are lazy list item content:
 * an app caption line and a 4dp spacer.
 */
package com.velnerio.app.all

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

/** AllScreen에서 재사용하는 고정 컴포저블 람다. */
object `ComposableSingletons$AllScreenKt` {
    internal val `lambda$246626470`: @Composable () -> Unit = {
        FlexTabBarSlot()
    }

    /**
     * Horizontal inset is textGutter minus screenGutter and vertical padding is a fixed 8dp.
     * grey500 with bodySmall makes it a muted caption.
     */
    internal val `lambda$1391273621`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "FLEX HELPER · 개인용 앱",
            modifier = Modifier.padding(
                horizontal = FlexV3.textGutter - FlexV3.screenGutter,
                vertical = 8.dp,
            ),
            color = FlexColors.grey500,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$166572017`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
