/*
 * Draws one brand group of the grip catalog as a titled card in a lazy staggered grid, with the
 * group's grip count in the title and one CatalogRow per grip. Tapping a row writes that grip's id
 * into the caller's shared openId state. The scope argument is not used.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.grip.domain.Grip

class ItemsIndexedContent(
    private val items: List<Pair<String, List<Grip>>>,
    private val openId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must come from a grid built over this same list, or the lookup throws.
        val (brand, list) = items[index]
        FlexGroupCard(
            title = brand,
            modifier = Modifier.appearAnimation(index, key = "brand_$brand"),
            titleTrailing = {
                Text(
                    "${list.size.toString()}개",
                    style = FlexV3.menuTrailing.withTabularNumbers(),
                    color = FlexColors.grey500,
                    modifier = Modifier.padding(end = 12.dp),
                )
            },
        ) {
            for (g in list) {
                // Keyed on openId and the grip, so each row keeps the same click lambda across
                // recompositions until either changes.
                val onClick = remember(openId, g) { { openId.value = g.id } }
                CatalogRow(g, onClick)
            }
        }
    }
}
