/*
 * Renders a card for one extracted field. The card has a header row with the field's icon, title
 * and optional status badge, then a preview of the scan cropped to the field's region, then a hint
 * or adjust row, then the caller's own content. The badge tone comes from the caller, or from
 * keyword matching in inferBadgeTone when none is given, and a Warning or Error tone turns the
 * header icon orange. Tapping the preview or the adjust action sets a saveable flag that shows
 * RegionEditorDialog. Confirming the dialog clears the flag and hands the picked rectangle to
 * onRegionChange. When reduced motion is on, every animation in the file uses snap instead.
 */
package com.velnerio.core.scan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.NormRect
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion

@Composable
fun ExtractedFieldCard(
  title: String,
  icon: ImageVector,
  imagePath: String,
  region: NormRect?,
  onRegionChange: (NormRect) -> Unit,
  modifier: Modifier = Modifier,
  badge: String? = null,
  bringIntoViewRequester: BringIntoViewRequester? = null,
  badgeTone: BannerTone? = null,
  regionEditable: Boolean = true,
  onBadgeClick: (() -> Unit)? = null,
  content: @Composable ColumnScope.() -> Unit,
) {
  val reducedMotion = rememberReducedMotion()
  // An explicit badgeTone wins over inference, so a null or blank badge without one resolves to
  // Info.
  val tone = badgeTone ?: inferBadgeTone(badge)
  val needsAttention = tone == BannerTone.Warning || tone == BannerTone.Error
  // rememberSaveable keeps the editor open across configuration changes such as rotation, not just
  // recompositions.
  var regionEditorOpen by rememberSaveable { mutableStateOf(false) }
  // Cropping needs an image, so a blank path disables both the clickable preview and the adjust
  // button, even when regionEditable is true.
  val canEdit = regionEditable && imagePath.isNotBlank()

  Column(
    modifier = modifier
      .fillMaxWidth()
      .then(
        if (bringIntoViewRequester != null) Modifier.bringIntoViewRequester(bringIntoViewRequester)
        else Modifier,
      )
      .background(FlexColors.white, FlexShapeTokens.card)
      .padding(20.dp)
      .animateContentSize(
        animationSpec = if (reducedMotion) snap() else tween(220),
      ),
  ) {
    FieldLabelRow(
      title = title,
      icon = icon,
      badge = badge,
      tone = tone,
      needsAttention = needsAttention,
      onBadgeClick = onBadgeClick,
    )
    Spacer(Modifier.height(14.dp))

    val zoneLabel = "$title 스캔 영역"
    val adjustTap = { regionEditorOpen = true }
    // When there is no region, the preview falls back to NormRect.FULL, the whole scan.
    CroppedRegionImage(
      imagePath = imagePath,
      region = region ?: NormRect.FULL,
      modifier =
        if (canEdit) {
          Modifier.flexClickable(
            onClick = adjustTap,
            shape = FlexShapeTokens.innerTile,
            pressedScale = 0.98f,
            onClickLabel = "영역 조정",
          )
        } else {
          Modifier
        },
      contentDescription = zoneLabel,
    )

    // A hint appears only when the region is missing but an image exists, and its wording depends
    // on whether the user is able to adjust it.
    val regionHint =
      when {
        region != null || imagePath.isBlank() -> null
        canEdit -> "영역을 찾지 못해 전체 스캔을 보여드려요"
        else -> "영역 정보가 없어 전체 스캔을 보여드려요"
      }
    // For example, a present region with editing allowed gives the button and no hint. A missing
    // region with editing allowed gives both. A missing region with editing off gives the hint
    // alone. A blank image gives only the 16dp spacer.
    val showAdjustAction = canEdit || regionHint != null
    if (showAdjustAction) {
      RegionActionRow(hint = regionHint, showAdjust = canEdit, onAdjust = adjustTap)
    } else {
      Spacer(Modifier.height(16.dp))
    }

    content()
  }

  if (regionEditorOpen) {
    // The dialog gets the raw region, which may be null, rather than the FULL fallback used for
    // the preview.
    RegionEditorDialog(
      imagePath = imagePath,
      initial = region,
      onConfirm = { picked: NormRect ->
        regionEditorOpen = false
        onRegionChange(picked)
      },
      onDismiss = { regionEditorOpen = false },
      title = "$title 영역 조정",
    )
  }
}

@Composable
private fun FieldLabelRow(
  title: String,
  icon: ImageVector,
  badge: String?,
  tone: BannerTone,
  needsAttention: Boolean,
  onBadgeClick: (() -> Unit)? = null,
) {
  val reducedMotion = rememberReducedMotion()
  // The background and icon colors animate together between orange and blue whenever
  // needsAttention flips.
  val iconBg by
    animateColorAsState(
      if (needsAttention) FlexColors.orange50 else FlexColors.blue50,
      animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(),
      label = "field-icon-bg",
    )
  val iconFg by
    animateColorAsState(
      if (needsAttention) FlexColors.orange500 else FlexColors.blue500,
      animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(),
      label = "field-icon-fg",
    )
  // Keeps the last non-blank badge so it can still be shown while animating out.
  val lastBadge = remember { arrayOfNulls<Pair<String, BannerTone>>(1) }
  // Writing into the remembered array does not trigger recomposition. Only non-blank badges
  // overwrite it, so when badge goes from a value to null, visible turns false but entry still
  // holds the old text and tone, and the badge shrinks away showing its old text instead of going
  // blank.
  if (!badge.isNullOrBlank()) {
    lastBadge[0] = badge to tone
  }
  val entry = lastBadge[0]

  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    IconBadge(
      icon = icon,
      size = 32.dp,
      iconSize = 18.dp,
      containerColor = iconBg,
      contentColor = iconFg,
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text = title,
      modifier = Modifier.weight(1f).semantics { heading() },
      style = MaterialTheme.typography.titleMedium,
      color = FlexColors.grey900,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    AnimatedVisibility(
      visible = !badge.isNullOrBlank() && entry != null,
      enter =
        if (reducedMotion) fadeIn(animationSpec = snap())
        else fadeIn(animationSpec = tween(150)) +
          scaleIn(animationSpec = FlexMotion.popSpring(), initialScale = 0.8f),
      exit =
        if (reducedMotion) fadeOut(animationSpec = snap())
        else fadeOut(animationSpec = tween(150)) + scaleOut(targetScale = 0.8f),
    ) {
      Row {
        Spacer(Modifier.width(8.dp))
        val badgeText = entry?.first.orEmpty()
        // The tone also comes from the cached pair, so an exiting badge keeps its color even if
        // the current tone has already changed.
        val badgeTone = entry?.second ?: tone
        FlexBadge(
          text = badgeText,
          tone = badgeTone,
          modifier =
            if (onBadgeClick != null) {
              Modifier.flexClickable(
                onClick = onBadgeClick,
                shape = RoundedCornerShape(8.dp),
                role = Role.Button,
                onClickLabel = "$badgeText 확인",
              )
            } else {
              Modifier
            },
        )
      }
    }
  }
}

@Composable
private fun RegionActionRow(
  hint: String?,
  showAdjust: Boolean,
  onAdjust: () -> Unit,
) {
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .padding(top = 2.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = hint.orEmpty(),
      modifier = Modifier.weight(1f),
      style = MaterialTheme.typography.bodySmall,
      color = FlexColors.grey500,
    )
    if (showAdjust) {
      Row(
        modifier =
          Modifier
            .padding(start = 8.dp)
            .flexClickable(
              onClick = onAdjust,
              shape = RoundedCornerShape(10.dp),
              role = Role.Button,
              onClickLabel = "영역 조정",
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = Icons.Rounded.Crop,
          contentDescription = null,
          tint = FlexColors.grey600,
          modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
          text = "영역 조정",
          style = MaterialTheme.typography.labelLarge,
          color = FlexColors.grey600,
          maxLines = 1,
        )
      }
    }
  }
}

fun inferBadgeTone(badge: String?): BannerTone {
  // Trimming means a whitespace-only badge counts as empty and gets Info.
  val value = badge?.trim().orEmpty()
  if (value.isEmpty()) return BannerTone.Info
  // Keyword groups are checked in a fixed order, Error then Warning then Success, so a badge with
  // words from two groups takes the earlier group's tone. Matching is by substring, so a keyword
  // inside a longer word also counts.
  if (value.contains("오류") || value.contains("실패")) return BannerTone.Error
  if (value.contains("확인") || value.contains("필요") || value.contains("못") || value.contains("없음")) {
    return BannerTone.Warning
  }
  if (value.contains("수정") || value.contains("완료")) return BannerTone.Success
  // Text that matches no keyword is treated as neutral.
  return BannerTone.Info
}
