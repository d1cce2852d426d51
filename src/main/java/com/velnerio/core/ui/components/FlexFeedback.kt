/*
 * Builds the screen-level feedback composables: empty states, a blocking loading overlay,
 * tone-tinted banners and badges, metric tiles and snackbars. BannerTone ties them together:
 * toneColors maps each tone to a FlexToneColors set, and defaultIcon maps it to an icon.
 * InfoBanner, FlexBadge and FlexSnackbar all read from those lookups. ProgressRing is the one
 * private spinner behind both LoadingOverlay and FlexLoading, and it switches mode on whether
 * progress is null. Snackbars are queued through showFlexSnackbar, which wraps the message and
 * tone in FlexSnackbarVisuals; FlexSnackbarHost then draws every entry with FlexSnackbar, which
 * recovers the tone only from that visuals type.
 */
package com.velnerio.core.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers
import kotlin.math.roundToInt

/**
 * Screen-level feedback: empty states, modal loading overlay, inline banner, stat tiles,
 * badges and snackbars.
 */

@Composable
fun EmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    illustration: Int? = null,
    actionText: String? = null,
    actionIcon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
    icon3d: Int? = null,
) {
    // appearAnimation sits between fillMaxWidth and padding in the chain, so it wraps the padded
    // block. It receives the title as its key, so a different title hands it a new key.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .appearAnimation(index = 0, key = title)
            .padding(horizontal = FlexDimens.space24, vertical = FlexDimens.space32),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // At most one visual is drawn. When both icon3d and illustration are given, icon3d wins;
        // when neither is given, the title becomes the first child with no leading spacer.
        when {
            icon3d != null -> {
                // The 3D icon is drawn at a fixed 112dp, followed by a 20dp-token gap before the
                // title.
                Icon3D(image = icon3d, size = 112.dp)
                Spacer(Modifier.height(FlexDimens.space20))
            }
            illustration != null -> {
                // widthIn(max = 280.dp) comes before fillMaxWidth, so the illustration fills
                // narrow screens but stops at 280dp on wider ones.
                IllustrationImage(
                    illustration = illustration,
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .fillMaxWidth(),
                )
                Spacer(Modifier.height(FlexDimens.space24))
            }
        }
        // The heading semantics let screen-reader users jump straight to the title of the empty
        // state.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = FlexColors.grey900,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        // Capping the message at 360dp keeps long messages wrapping into a narrow centred block on
        // wide screens.
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.grey600,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 360.dp),
        )
        // The button and its spacer appear only when both actionText and onAction are non-null.
        // Supplying just one of them shows nothing.
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(FlexDimens.space24))
            // The 180dp minimum width keeps short labels from producing a tiny button under a wide
            // message.
            FlexPrimaryButton(
                text = actionText,
                onClick = onAction,
                modifier = Modifier.widthIn(min = 180.dp),
                icon = actionIcon,
                size = FlexButtonSize.Medium,
            )
        }
    }
}

/**
 * Modal loading overlay that blocks interaction with the screen beneath it. If [progress] is
 * null the ring spins indefinitely (indeterminate); otherwise it fills proportionally with a
 * numeric percentage in its center.
 *
 * The content column is constrained to a max width of 360.dp so the spinner and message stay
 * grouped in the center on wide screens.
 */
@Composable
fun LoadingOverlay(
    visible: Boolean,
    message: String,
    detail: String? = null,
    progress: Float? = null,
    onCancel: (() -> Unit)? = null,
    cancelText: String = "취소",
    modifier: Modifier = Modifier,
) {
    // Back cancels the operation (same effect as the Cancel button).
    if (onCancel != null) {
        // The handler is enabled only while visible, so a hidden overlay never consumes Back. It
        // is registered only when onCancel is non-null, so an overlay without a cancel action lets
        // Back pass through even while shown.
        BackHandler(enabled = visible, onBack = onCancel)
    }
    // Fade-in takes 220ms and fade-out 180ms. The content stays composed during the exit fade, so
    // the inner animateEnterExit scale-out runs alongside it.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(180)),
        label = "loadingOverlay",
    ) {
        // The scrim background is applied before windowInsetsPadding, so it covers the whole
        // screen, insets included. The dialog itself is centred within the safe-content area only.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(FlexColors.scrim)
                // Swallow all touches so underlying content cannot be interacted with.
                .pointerInput(Unit) { detectTapGestures { } }
                .windowInsetsPadding(FlexWindowInsets.safeContent),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order sets the card width: the 32dp outer margin comes first, then the
            // 360dp cap, then fillMaxWidth. On a 320dp-wide area the card is 320 − 64 = 256dp; on
            // an 800dp area it is 360dp. Shadow and background come after animateEnterExit, so the
            // entrance scale applies to the drawn card. The trailing animateContentSize smooths
            // height changes when the detail line or cancel button appears or disappears.
            Column(
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    // Dialog scale entrance.
                    .animateEnterExit(
                        enter = scaleIn(FlexMotion.popSpring(), initialScale = 0.92f),
                        exit = scaleOut(tween(180), targetScale = 0.96f),
                    )
                    .shadow(
                        elevation = 16.dp,
                        shape = FlexShapeTokens.dialog,
                        ambientColor = FlexColors.shadow,
                        spotColor = FlexColors.shadow,
                    )
                    .background(FlexColors.white, FlexShapeTokens.dialog)
                    .padding(horizontal = 24.dp, vertical = 28.dp)
                    .animateContentSize(tween(220)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The ring is indeterminate when progress is null and shows a percentage
                // otherwise; see ProgressRing.
                ProgressRing(progress = progress)
                Spacer(Modifier.height(20.dp))
                // The message is the AnimatedContent key, so only a changed string cross-fades.
                // Recomposing with the same text does not animate.
                AnimatedContent(
                    targetState = message,
                    transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
                    label = "loadingMessage",
                ) { msg ->
                    Text(
                        msg,
                        style = MaterialTheme.typography.titleSmall,
                        color = FlexColors.grey900,
                        textAlign = TextAlign.Center,
                    )
                }
                // A null or blank detail removes both the text and its 6dp spacer. That change is
                // not faded; only the column's animateContentSize eases the height.
                if (!detail.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // Inside this branch detail is smart-cast to non-null, so it can be used as
                    // the AnimatedContent target.
                    AnimatedContent(
                        targetState = detail,
                        transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
                        label = "loadingDetail",
                    ) { msg ->
                        Text(
                            msg,
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.grey600,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Optional cancel button so the user is never stuck on a blocking operation.
                if (onCancel != null) {
                    Spacer(Modifier.height(24.dp))
                    // The cancel button spans the card's full width and calls the same onCancel
                    // used by the Back handler.
                    FlexSecondaryButton(
                        text = cancelText,
                        onClick = onCancel,
                        modifier = Modifier.fillMaxWidth(),
                        size = FlexButtonSize.Medium,
                    )
                }
            }
        }
    }
}

/** A centred, indeterminate loading spinner that fills the space it is given. */
@Composable
fun FlexLoading(modifier: Modifier = Modifier) {
    // fillMaxSize is appended after the caller's modifier, so the spinner always centres itself in
    // all the space it is given.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        ProgressRing(progress = null)
    }
}

/**
 * Draws one of two modes. A null progress gives a 44dp indeterminate spinner. A value gives a
 * larger 56dp determinate ring with the rounded percentage text centred inside. Both modes share
 * the 4dp round-capped stroke and the blue500-on-blue50 colours.
 */
@Composable
private fun ProgressRing(progress: Float?) {
    val stroke = 4.dp
    if (progress == null) {
        CircularProgressIndicator(
            modifier = Modifier.size(44.dp),
            color = FlexColors.blue500,
            strokeWidth = stroke,
            trackColor = FlexColors.blue50,
            strokeCap = StrokeCap.Round,
        )
    } else {
        // The input is sanitised before animating: NaN becomes 0, and other values are clamped to
        // 0..1, so 1.4 shows as full and −0.2 as empty. The 300ms tween eases jumps between
        // updates.
        val animated by animateFloatAsState(
            targetValue = progress.takeIf { !it.isNaN() }?.coerceIn(0f, 1f) ?: 0f,
            animationSpec = tween(300),
            label = "loadingProgress",
        )
        Box(contentAlignment = Alignment.Center) {
            // Lambda progress overload: animated value is read only in layout/draw.
            CircularProgressIndicator(
                progress = { animated },
                modifier = Modifier.size(56.dp),
                color = FlexColors.blue500,
                strokeWidth = stroke,
                trackColor = FlexColors.blue50,
                strokeCap = StrokeCap.Round,
            )
            // The label reads the animated value, so the digits change during the tween rather
            // than jumping. For example, 0.456 × 100 = 45.6, which roundToInt turns into "46%".
            Text(
                text = "${(animated * 100).roundToInt()}%",
                style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                color = FlexColors.blue500,
            )
        }
    }
}

/** Composable accessor for the tone's [FlexToneColors]. */
@Composable
fun BannerTone.colors(): FlexToneColors = toneColors(this)

/** Banner tone colors, sourced from token-backed [FlexToneColors]. */
fun toneColors(tone: BannerTone): FlexToneColors = when (tone) {
    // The when has no else branch, so adding a BannerTone constant stops compiling until it is
    // mapped here, in defaultIcon, and in FlexSnackbar's tint. Every tone shares grey800 content;
    // only the container (50), accent (500) and action (600) shades change hue.
    BannerTone.Info -> FlexToneColors(
        container = FlexColors.blue50,
        content = FlexColors.grey800,
        accent = FlexColors.blue500,
        action = FlexColors.blue600,
    )
    BannerTone.Success -> FlexToneColors(
        container = FlexColors.green50,
        content = FlexColors.grey800,
        accent = FlexColors.green500,
        action = FlexColors.green600,
    )
    BannerTone.Warning -> FlexToneColors(
        container = FlexColors.orange50,
        content = FlexColors.grey800,
        accent = FlexColors.orange500,
        action = FlexColors.orange600,
    )
    BannerTone.Error -> FlexToneColors(
        container = FlexColors.red50,
        content = FlexColors.grey800,
        accent = FlexColors.red500,
        action = FlexColors.red600,
    )
}

/**
 * Supplies the icon when InfoBanner gets no explicit icon, and for every toned snackbar.
 */
val BannerTone.defaultIcon: ImageVector
    get() = when (this) {
        BannerTone.Info -> Icons.Rounded.Info
        BannerTone.Success -> Icons.Rounded.CheckCircle
        BannerTone.Warning -> Icons.Rounded.WarningAmber
        BannerTone.Error -> Icons.Rounded.ErrorOutline
    }

@Composable
fun InfoBanner(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.Info,
    title: String? = null,
    icon: ImageVector? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = tone.colors()
    // The bottom padding drops from 14dp to 6dp when an action is shown. It uses the same
    // both-non-null test as the button below, so padding and button stay in step.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Warning/Error banners are announced to assistive tech as a polite live region.
            .semantics {
                // Only Error and Warning banners become polite live regions. Info and Success
                // banners are not announced automatically when they appear.
                if (tone == BannerTone.Error || tone == BannerTone.Warning) {
                    liveRegion = LiveRegionMode.Polite
                }
            }
            .background(colors.container, FlexShapeTokens.banner)
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = if (actionText != null && onAction != null) 6.dp else 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative (null content description), tinted with the tone's accent, and
        // nudged 1dp down inside the top-aligned row.
        Icon(
            imageVector = icon ?: tone.defaultIcon,
            contentDescription = null,
            tint = colors.accent,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the 20dp icon and 10dp gap, so
        // long text wraps instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // A blank title is skipped together with its 2dp spacer, so the body text moves up
            // flush with the icon.
            if (!title.isNullOrBlank()) {
                Text(title, style = MaterialTheme.typography.titleSmall, color = FlexColors.grey900)
                Spacer(Modifier.height(2.dp))
            }
            Text(text, style = MaterialTheme.typography.bodyMedium, color = colors.content)
            if (actionText != null && onAction != null) {
                // The action button is end-aligned under the text and uses the tone's action
                // colour.
                FlexTextButton(
                    text = actionText,
                    onClick = onAction,
                    contentColor = colors.action,
                    modifier = Modifier.align(Alignment.End),
                )
            }
        }
    }
}

/**
 * Compact metric tile (optional icon · label · value · optional caption), built on [FlexCard].
 *
 * With [animateValue] (default true) the value is shown through [CountUpText]; otherwise it is
 * rendered as plain text.
 */
@Composable
fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
    animateValue: Boolean = true,
) {
    // Long values auto-shrink down to 13.sp so they stay on one line.
    val valueStyle = MaterialTheme.typography.headlineMedium.withTabularNumbers()
    // Keyed on the style's font size, so the auto-size preset is rebuilt only when the theme's
    // headlineMedium size changes, not on every recomposition.
    val valueAutoSize = remember(valueStyle.fontSize) {
        PresetTextAutoSize.descending(valueStyle.fontSize, 13.sp)
    }
    // onClick is passed through even when null, so FlexCard receives a null handler for a
    // non-clickable tile.
    FlexCard(
        modifier = modifier,
        onClick = onClick,
        contentPadding = PaddingValues(FlexDimens.cardPadding),
    ) {
        if (icon != null) {
            // The optional icon badge (36dp with a 20dp glyph) sits above the label, separated by
            // a 12dp spacer.
            IconBadge(icon = icon, size = 36.dp, iconSize = 20.dp)
            Spacer(Modifier.height(12.dp))
        }
        // The label may wrap to two lines before ellipsising; only the value is held to a single
        // line.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.grey600,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // Both branches share the same style, colour and auto-size preset. Only the plain Text
        // branch sets maxLines = 1 itself.
        if (animateValue) {
            CountUpText(
                text = value,
                style = valueStyle,
                color = FlexColors.grey900,
                autoSize = valueAutoSize,
            )
        } else {
            Text(
                value,
                style = valueStyle,
                color = FlexColors.grey900,
                maxLines = 1,
                autoSize = valueAutoSize,
            )
        }
        // A null or blank caption removes both the caption and its spacer, so the tile ends at the
        // value.
        if (!caption.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                caption,
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Metric tile whose numeric [value] is shown through [CountUpText] and rendered with [format].
 *
 * @param label metric name.
 * @param value the metric count.
 * @param format renders [value] to a string.
 */
@Composable
fun StatTile(
    label: String,
    value: Long,
    format: (Long) -> String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Builds the same style and auto-size preset as the String overload, and the layout below
    // matches it step by step, so a visual change needs making in both overloads.
    val valueStyle = MaterialTheme.typography.headlineMedium.withTabularNumbers()
    val valueAutoSize = remember(valueStyle.fontSize) {
        PresetTextAutoSize.descending(valueStyle.fontSize, 13.sp)
    }
    FlexCard(
        modifier = modifier,
        onClick = onClick,
        contentPadding = PaddingValues(FlexDimens.cardPadding),
    ) {
        if (icon != null) {
            IconBadge(icon = icon, size = 36.dp, iconSize = 20.dp)
            Spacer(Modifier.height(12.dp))
        }
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.grey600,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // CountUpText receives the raw Long and the format function rather than a pre-formatted
        // string, unlike the String overload.
        CountUpText(
            value = value,
            format = format,
            style = valueStyle,
            color = FlexColors.grey900,
            autoSize = valueAutoSize,
        )
        // The caption follows the same blank-check rule as the String overload.
        if (!caption.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                caption,
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Small status chip for inline use, tinted like [InfoBanner]'s soft-container + accent colors.
 * A caller may supply explicit [containerColor]/[contentColor] to override the tone.
 */
@Composable
fun FlexBadge(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.Info,
    icon: ImageVector? = null,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
) {
    // Tone colours are resolved first; each override below replaces one of them independently.
    val colors = tone.colors()
    // Color.Unspecified is the "not supplied" sentinel. Any other colour, including Transparent,
    // overrides the tone's container.
    val resolvedContainer = if (containerColor != Color.Unspecified) containerColor else colors.container
    // The content falls back to the tone's action shade, not its accent. A Warning badge with no
    // overrides draws orange600 on orange50.
    val resolvedContent = if (contentColor != Color.Unspecified) contentColor else colors.action
    // The background is applied before heightIn and padding, so it fills the full 24dp-minimum
    // box. The start padding shrinks from 8dp to 6dp when an icon leads.
    Row(
        modifier = modifier
            .background(resolvedContainer, RoundedCornerShape(8.dp))
            .heightIn(min = 24.dp)
            .padding(
                start = if (icon != null) 6.dp else 8.dp,
                top = 3.dp,
                end = 8.dp,
                bottom = 3.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The 14dp icon uses the same resolved content colour as the text, so a contentColor
            // override tints both.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = resolvedContent,
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(4.dp))
        }
        // The badge text is held to one ellipsised line so the chip never grows taller than its
        // content row.
        Text(
            text,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = resolvedContent,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Shows a snackbar rendered by [FlexSnackbar], optionally tinted by [tone]. */
suspend fun SnackbarHostState.showFlexSnackbar(
    message: String,
    tone: BannerTone? = null,
    actionLabel: String? = null,
): SnackbarResult = showSnackbar(FlexSnackbarVisuals(message, tone, actionLabel))

/**
 * Every entry in hostState is drawn through FlexSnackbar, including ones shown with plain
 * showSnackbar; those simply have no tone.
 */
@Composable
fun FlexSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    SnackbarHost(hostState, modifier) { data -> FlexSnackbar(data) }
}

@Composable
fun FlexSnackbar(
    data: SnackbarData,
    modifier: Modifier = Modifier,
) {
    val visuals = data.visuals
    // The tone is recovered only when the visuals are FlexSnackbarVisuals. Any other visuals type
    // yields null, and no icon is drawn.
    val tone = (visuals as? FlexSnackbarVisuals)?.tone
    // The outer full-width Box with horizontal padding centres the card, and the Row caps the card
    // itself at 560dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The end padding drops to 4dp when there is an action label, leaving room for the text
        // button at the right edge.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .shadow(
                    elevation = 12.dp,
                    shape = FlexShapeTokens.snackbar,
                    ambientColor = FlexColors.shadow,
                    spotColor = FlexColors.shadow,
                )
                .background(FlexColors.grey800, FlexShapeTokens.snackbar)
                .heightIn(min = 52.dp)
                .padding(
                    start = 16.dp,
                    top = 6.dp,
                    end = if (visuals.actionLabel != null) 4.dp else 16.dp,
                    bottom = 6.dp,
                )
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tone != null) {
                // The when is exhaustive with no else. Info uses blue200 here, where banners use
                // blue500 as their accent.
                val iconTint = when (tone) {
                    BannerTone.Info -> FlexColors.blue200
                    BannerTone.Success -> FlexColors.green500
                    BannerTone.Warning -> FlexColors.orange500
                    BannerTone.Error -> FlexColors.red500
                }
                Icon(
                    imageVector = tone.defaultIcon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
            }
            // weight(1f) lets the message take all width between the icon and the action, wrapping
            // instead of displacing the button.
            Text(
                visuals.message,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.white,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
            )
            // The label is copied into a local so the null check below smart-casts it to String.
            val actionLabel = visuals.actionLabel
            if (actionLabel != null) {
                // performAction resumes the suspended showSnackbar/showFlexSnackbar call with
                // SnackbarResult.ActionPerformed.
                FlexTextButton(
                    text = actionLabel,
                    onClick = { data.performAction() },
                    contentColor = FlexColors.blue200,
                )
            }
        }
    }
}
