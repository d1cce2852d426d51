package com.velnerio.core.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens

/**
 * Draws a drawable resource square at the given size, fading it in over 120 ms.
 */
@Composable
fun Icon3D(
    @DrawableRes image: Int,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    contentDescription: String? = null,
) {
    val sized = modifier.size(size)
    // Previews cannot run Coil's async loader, so draw the resource directly.
    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(image),
            contentDescription = contentDescription,
            modifier = sized,
            contentScale = ContentScale.Fit,
        )
        return
    }
    val context = LocalContext.current
    // Keyed on context and resource so recomposition reuses the request instead of restarting the
    // load and crossfade.
    val request = remember(context, image) {
        ImageRequest.Builder(context)
            .data(image)
            .crossfade(120)
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = sized,
        contentScale = ContentScale.Fit,
    )
}

/**
 * The painter overload draws immediately, with no async load or crossfade.
 */
@Composable
fun Icon3D(
    image: Painter,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    contentDescription: String? = null,
) {
    Image(
        painter = image,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun IllustrationImage(
    @DrawableRes illustration: Int,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 16f / 9f,
    contentDescription: String? = null,
    shape: Shape = FlexShapeTokens.illustration,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Modifier.aspectRatio rejects ratios that are not positive, so zero, negative or NaN values
    // add no ratio and the caller's modifier sets the size. Clip comes before background so the
    // grey fill keeps the shape while the image loads.
    val base = modifier
        .then(if (aspectRatio > 0f && !aspectRatio.isNaN()) Modifier.aspectRatio(aspectRatio) else Modifier)
        .clip(shape)
        .background(FlexColors.Grey100)

    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(illustration),
            contentDescription = contentDescription,
            modifier = base,
            contentScale = contentScale,
        )
    } else {
        val context = LocalContext.current
        // Same keying as Icon3D, but the crossfade uses Coil's default duration.
        val request = remember(context, illustration) {
            ImageRequest.Builder(context)
                .data(illustration)
                .crossfade(true)
                .build()
        }
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = base,
            contentScale = contentScale,
        )
    }
}
