/*
 * Collects drawable resource ids in one object and draws them through two composables. FlexImages
 * exposes the ids as plain Int values, grouped as 3D icons, flat icons, a brand mark and
 * illustrations, which fit the @DrawableRes parameters of Icon3D and IllustrationImage. Both of
 * those check LocalInspectionMode. In previews they paint the resource synchronously with
 * painterResource; otherwise they build a remembered Coil ImageRequest and hand it to AsyncImage
 * with a crossfade. The Painter overload of Icon3D skips both paths and draws a ready-made painter
 * at the same default size and fit.
 */
package com.velnerio.core.ui.components

import com.velnerio.core.ui.R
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
 * Each value is read from the generated R class, so renaming or removing a drawable fails
 * compilation here rather than at runtime.
 */
object FlexImages {
    val icon3dInventory: Int = R.drawable.icon3d_inventory
    val icon3dContract: Int = R.drawable.icon3d_contract
    val icon3dGrip: Int = R.drawable.icon3d_grip
    val icon3dAi: Int = R.drawable.icon3d_ai

    val icon3dScan: Int = R.drawable.icon3d_scan
    val icon3dEmpty: Int = R.drawable.icon3d_empty
    val icon3dSuccess: Int = R.drawable.icon3d_success
    val icon3dSearch: Int = R.drawable.icon3d_search
    val icon3dVoice: Int = R.drawable.icon3d_voice
    val icon3dCatCoffee: Int = R.drawable.icon3d_cat_coffee
    val icon3dCatFood: Int = R.drawable.icon3d_cat_food
    val icon3dCatLiquor: Int = R.drawable.icon3d_cat_liquor
    val icon3dCatEtc: Int = R.drawable.icon3d_cat_etc
    val icon3dSrcCamera: Int = R.drawable.icon3d_src_camera
    val icon3dSrcGallery: Int = R.drawable.icon3d_src_gallery
    val icon3dSrcFile: Int = R.drawable.icon3d_src_file
    val icon3dCalendar: Int = R.drawable.icon3d_calendar

    val icon3dSettings: Int = R.drawable.icon3d_settings
    val icon3dExport: Int = R.drawable.icon3d_export
    val icon3dChart: Int = R.drawable.icon3d_chart
    val icon3dMember: Int = R.drawable.icon3d_member
    val icon3dPrice: Int = R.drawable.icon3d_price
    val icon3dQuiz: Int = R.drawable.icon3d_quiz
    val icon3dPrivacy: Int = R.drawable.icon3d_privacy
    val icon3dStorage: Int = R.drawable.icon3d_storage

    val flatInventory: Int = R.drawable.ic_flat_inventory
    val flatContract: Int = R.drawable.ic_flat_contract
    val flatGrip: Int = R.drawable.ic_flat_grip
    val flatAi: Int = R.drawable.ic_flat_ai
    val flatVoice: Int = R.drawable.ic_flat_voice
    val flatScan: Int = R.drawable.ic_flat_scan
    val flatCalendar: Int = R.drawable.ic_flat_calendar

    val flatCamera: Int = R.drawable.ic_flat_camera
    val flatGallery: Int = R.drawable.ic_flat_gallery
    val flatFile: Int = R.drawable.ic_flat_file
    val flatSearch: Int = R.drawable.ic_flat_search
    val flatSuccess: Int = R.drawable.ic_flat_success
    val flatEmpty: Int = R.drawable.ic_flat_empty
    val flatPhone: Int = R.drawable.ic_flat_phone
    val flatMessage: Int = R.drawable.ic_flat_message
    val flatReceipt: Int = R.drawable.ic_flat_receipt

    val flatCoffee: Int = R.drawable.ic_flat_coffee
    val flatFood: Int = R.drawable.ic_flat_food
    val flatLiquor: Int = R.drawable.ic_flat_liquor
    val flatEtc: Int = R.drawable.ic_flat_etc

    val flatSettings: Int = R.drawable.ic_flat_settings
    val flatExport: Int = R.drawable.ic_flat_export
    val flatChart: Int = R.drawable.ic_flat_chart
    val flatMember: Int = R.drawable.ic_flat_member
    val flatPrice: Int = R.drawable.ic_flat_price
    val flatQuiz: Int = R.drawable.ic_flat_quiz
    val flatPrivacy: Int = R.drawable.ic_flat_privacy
    val flatStorage: Int = R.drawable.ic_flat_storage
    val flatKey: Int = R.drawable.ic_flat_key
    val flatSpeaker: Int = R.drawable.ic_flat_speaker
    val flatTip: Int = R.drawable.ic_flat_tip
    val flatTrash: Int = R.drawable.ic_flat_trash

    val brandMark: Int = R.drawable.brand_mark

    val illusHomeHero: Int = R.drawable.illus_home_hero
    val illusInventory: Int = R.drawable.illus_inventory
    val illusContract: Int = R.drawable.illus_contract
    val illusGrip: Int = R.drawable.illus_grip
    val illusGripResult: Int = R.drawable.illus_grip_result
    val illusAiLogin: Int = R.drawable.illus_ai_login
    val illusScanTip: Int = R.drawable.illus_scan_tip
}

/**
 * Draws a square icon from a drawable id, 56dp by default. The size is appended after the caller's
 * modifier, so a size already set there sits earlier in the chain and constrains this one.
 * ContentScale.Fit keeps the whole image visible inside the square.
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
        // Returning here keeps the Coil branch, including its remember call, out of preview
        // composition.
        return
    }
    val context = LocalContext.current
    // Keyed on context and image so that recompositions reuse one request. A different id builds a
    // new request, and AsyncImage then starts a fresh load. The 120 passed to crossfade is the
    // fade duration in milliseconds.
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
 * Takes a painter the caller already built, so there is nothing to load and no preview branch.
 * Only the size and the fit match the id-based overload.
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

/**
 * Draws an illustration clipped to a shape over a grey100 backdrop. By default the frame is 16:9
 * and the content scale is Crop, which fills the frame and trims whatever overflows instead of
 * leaving bars.
 */
@Composable
fun IllustrationImage(
    @DrawableRes illustration: Int,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 16f / 9f,
    contentDescription: String? = null,
    shape: Shape = FlexShapeTokens.illustration,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Modifier.aspectRatio rejects ratios that are not positive, so zero, negatives and NaN fall
    // back to no ratio, and the caller's modifier alone sizes the image. With the default 16f /
    // 9f, a 320dp-wide slot gets 180dp of height. Clip comes before background so the grey fill is
    // cut to the shape as well; it shows while loading and behind transparent pixels.
    val base = modifier
        .then(if (aspectRatio > 0f && !aspectRatio.isNaN()) Modifier.aspectRatio(aspectRatio) else Modifier)
        .clip(shape)
        .background(FlexColors.grey100)

    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(illustration),
            contentDescription = contentDescription,
            modifier = base,
            contentScale = contentScale,
        )
    } else {
        val context = LocalContext.current
        // The remember keys work as in Icon3D. crossfade(true) leaves the fade duration to Coil's
        // default instead of the fixed 120ms used there.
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
