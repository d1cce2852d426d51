package com.velnerio.core.scan

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import java.util.concurrent.atomic.AtomicBoolean

/** Shown when no app can handle the picker request. */
private const val MSG_NO_PICKER = "사진이나 파일을 고를 앱을 찾지 못했어요."

/** Shown when the launcher throws for any other reason. */
private const val MSG_PICKER_FAILED = "사진 선택 화면을 열지 못했어요. 잠시 후 다시 시도해 주세요."

/**
 * Registers a gallery picker and a document picker for a screen and returns a handle to launch
 * either of them.
 *
 * An empty result is reported through [onCancelled]; a launch failure through [onError].
 * [maxItems] is clamped to 2..100.
 */
@Composable
public fun rememberImagePicker(
    onPicked: (List<Uri>) -> Unit,
    onCancelled: () -> Unit = {},
    onError: (String) -> Unit = {},
    maxItems: Int = 20,
): ImagePickerHandle {
    // Read the latest callbacks at fire time. The result callback arrives later, from the launcher's
    // registry, and must not see a lambda captured at an old composition.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val currentOnCancelled by rememberUpdatedState(onCancelled)
    val currentOnError by rememberUpdatedState(onError)

    // Guards against launching a second picker while one is open. Cleared on every result and on
    // launch failure.
    val requestInFlight = remember { AtomicBoolean(false) }

    // PickMultipleVisualMedia rejects a cap of 1 or less, hence the lower bound. For example, 1
    // becomes 2, 500 becomes 100, and 20 stays 20.
    val effectiveMaxItems = maxItems.coerceIn(
        minimumValue = 2,
        maximumValue = 100,
    )
    // One result callback serves both launchers. It is keyed only on the lock, which never
    // changes, so it stays the same across recompositions and still reaches the latest callbacks
    // through the updated state.
    val onResult = remember(requestInFlight) {
        { uris: List<@JvmSuppressWildcards Uri> ->
            requestInFlight.set(false)
            // Both contracts return an empty list when the user backs out without choosing, so
            // that case goes to onCancelled instead of onPicked.
            if (uris.isEmpty()) currentOnCancelled() else currentOnPicked(uris)
        }
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(effectiveMaxItems),
        onResult = onResult,
    )

    val filesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = onResult,
    )

    // The handle captures the launchers and the cap, so it is rebuilt whenever one of them
    // changes.
    return remember(galleryLauncher, filesLauncher, effectiveMaxItems) {
        object : ImagePickerHandle {
            override fun pickFromGallery() {
                launchSafely {
                    galleryLauncher.launch(
                        PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            // Same cap as the contract; images come back in selection order.
                            .setMaxItems(effectiveMaxItems)
                            .setOrderedSelection(true)
                            .build(),
                    )
                }
            }

            override fun pickFromFiles() {
                // The document picker has no item cap; only the gallery path honours maxItems.
                launchSafely { filesLauncher.launch(ScanImport.FILE_MIME_TYPES) }
            }

            // `launch` can throw synchronously, e.g. when no app handles the request. Report it
            // through onError and drop the lock so a retry still works.
            private fun launchSafely(launch: () -> Unit) {
                // A tap while a picker is already open is dropped here, and none of the three
                // callbacks fires for it.
                if (!requestInFlight.compareAndSet(false, true)) return
                // ActivityNotFoundException is itself an Exception, so it has to be caught first
                // to get its own message.
                try {
                    launch()
                } catch (_: ActivityNotFoundException) {
                    requestInFlight.set(false)
                    currentOnError(MSG_NO_PICKER)
                } catch (_: Exception) {
                    requestInFlight.set(false)
                    currentOnError(MSG_PICKER_FAILED)
                }
            }
        }
    }
}

/**
 * Bottom sheet listing the scan sources. Picking one hides the sheet, then calls [onPick].
 *
 * It holds no launchers; the caller runs the flow for the chosen source.
 */
@Composable
public fun ScanSourceSheet(
    onPick: (ScanSource) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "어떻게 가져올까요?",
    subtitle: String? = null,
    options: List<ScanSourceOption> = ScanSourceDefaults.options(),
) {
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = title,
        subtitle = subtitle,
    ) {
        // Hide the sheet first, then report the choice.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            options.forEachIndexed { index, option ->
                ScanSourceRow(
                    option = option,
                    onClick = remember(this@FlexBottomSheet, onPick, option) { { this@FlexBottomSheet.hideThen { onPick(option.source) } } },
                    modifier = Modifier.appearAnimation(index, "scan-source-${option.source}"),
                )
            }
        }
    }
}

/** One selectable source: icon, title and description, and a chevron. */
@Composable
private fun ScanSourceRow(
    option: ScanSourceOption,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .flexClickable(onClick = onClick, shape = FlexShapeTokens.innerTile, pressedScale = FlexMotion.PressedScaleRow)
            .semantics {
                // Two lines, read as one: the action and what it does.
                contentDescription = "${option.title}, ${option.description}"
            }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copied to a local so that the null check smart-casts it for Icon3D.
        val icon3d = option.icon3d
        if (icon3d != null) {
            Icon3D(image = icon3d, size = 52.dp)
        } else {
            IconBadge(icon = option.icon, tone = option.tone, size = 48.dp, iconSize = 26.dp)
        }
        Spacer(Modifier.width(16.dp))
        // The weight gives the text whatever width the icon and chevron leave, which keeps the
        // chevron at the end even when the description wraps.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = option.title,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
            )
            Text(
                text = option.description,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // This is decorative: the row's semantics already carry the title and description.
        Icon(
            imageVector = FlexIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = FlexColors.grey400,
        )
    }
}
