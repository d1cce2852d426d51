package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.ui.common.getColors
import com.velnerio.feature.inventory.ui.common.getIcon3d

@Composable
fun CategoryTile(category: InventoryCategory, modifier: Modifier = Modifier) {
    // The category label is set as the tile's content description, so accessibility services
    // announce the category instead of an unlabeled shape.
    Box(
        modifier = modifier
            .size(44.dp)
            .background(getColors(category).container, RoundedCornerShape(14.dp))
            .semantics { contentDescription = category.label },
        contentAlignment = Alignment.Center
    ) {
        // Centered in the 44dp box, a 30dp icon leaves 7dp on each side.
        Icon3D(
            icon = getIcon3d(category),
            size = 30.dp
        )
    }
}

private fun LazyListScope.listSkeleton() {
    // Keys skeleton-0 and skeleton-1 stay stable across recompositions, and the shared contentType
    // lets the list reuse placeholder slots.
    items(2, key = { "skeleton-$it" }, contentType = { "skeleton" }) {
        SkeletonListItem()
    }
}
