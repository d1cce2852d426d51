/*
 * Implements FeatureEntry with fixed values for Compose previews, so they need no navigation graph
 * or data source.
 */
package com.velnerio.app.home

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.FeatureEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** A compose-preview stand-in for a [FeatureEntry]: identity only, no graph or data needs. */
internal class PreviewFeature(
    override val id: String,
    override val title: String,
    override val description: String,
    override val icon: ImageVector,
    override val icon3d: Int,
    override val requiresAi: Boolean,
) : FeatureEntry {
    /**
     * Reuses the id as the start route, so each preview's route is a String.
     */
    override val startRoute: Any = id
    override val illustration: Int = FlexImages.illusHomeHero

    /**
     * Emits a single null and completes, so collectors get no summary text.
     */
    override fun summary(): Flow<String?> = flowOf(null)

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // Previews register no destinations.
    }
}
