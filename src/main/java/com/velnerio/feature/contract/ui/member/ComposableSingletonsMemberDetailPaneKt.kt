/*
 * Provides two loading placeholders made of SkeletonBlock shapes. Each is a composable lambda with
 * a ColumnScope receiver, so it has to run inside a Column's content. Keeping both as fields of
 * one object means each lambda is created once and shared by every caller.
 */
package com.velnerio.feature.contract.ui.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.SkeletonBlock

object `ComposableSingletons$MemberDetailPaneKt` {
    // Loading placeholder: round avatar next to two text lines.
    internal val `lambda$_275104696`: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 64 dp square with a 32 dp radius, half its side, gives the round avatar.
            SkeletonBlock(width = 64.dp, height = 64.dp, radius = 32.dp)
            Spacer(Modifier.width(16.dp))
            // spacedBy puts 8 dp only between the two lines, not before or after them.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SkeletonBlock(width = 120.dp, height = 24.dp)
                SkeletonBlock(width = 160.dp, height = 16.dp)
            }
        }
    }

    // Loading placeholder: title line above a value line.
    internal val `lambda$_2020164674`: @Composable ColumnScope.() -> Unit = {
        SkeletonBlock(width = 180.dp, height = 18.dp)
        Spacer(Modifier.height(10.dp))
        SkeletonBlock(width = 120.dp, height = 22.dp)
    }
}
