/*
 * Shows one scanned page full screen on a dark background and lets the user share it, save it to
 * the gallery or export it to a file. ScanImageViewer first looks up the page's original and
 * cleaned versions off the main thread. If only the original exists, it creates the cleaned copy
 * on the spot. A tab choice picks which version is shown and passed to the actions, and that
 * version's preferClean flag goes with it. One busyAction slot allows only one action at a time,
 * and snackbars report the results. The layout switches to a compact top row with a side button
 * rail when the window is shorter than ShortWindowHeight.
 */
package com.velnerio.core.scan

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DriveFolderUpload
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.rememberReducedMotion
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val ViewerBackground = Color(0xFF101217)
/**
 * Translucent fill shared by the tab track and the round action button backgrounds.
 */
private val ViewerControl = Color.White.copy(alpha = 0.12f)

/**
 * displayName defaults to title, so no subtitle appears unless the caller passes a different name.
 * A non-null onExport replaces the built-in document-picker export.
 */
@Composable
fun ScanImageViewer(
    imagePath: String,
    title: String,
    onBack: () -> Unit,
    displayName: String = title,
    onExport: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable survives configuration changes. Because it is keyed on imagePath, opening a
    // different scan resets the choice to the cleaned tab.
    val selectedTab = rememberSaveable(imagePath) { mutableIntStateOf(TAB_CLEAN) }
    // Holds the one action in progress. While it is non-null, every action button is disabled and
    // new share, save or picker exports are ignored.
    val busyAction = remember { mutableStateOf<ViewerAction?>(null) }
    val showHint = remember(imagePath) { mutableStateOf(false) }
    // produceState restarts whenever imagePath changes. null means the lookup has not finished,
    // which drives the spinner in the image stage.
    val paths by produceState<ScanVersions.Paths?>(null, imagePath) {
        // Clears the previous scan's paths so the spinner shows until this scan is looked up.
        value = null
        // A blank path skips the file lookup and publishes an empty Paths right away, so the
        // spinner does not spin forever.
        if (imagePath.isBlank()) {
            value = ScanVersions.Paths(original = null, clean = null)
            return@produceState
        }
        // The lookup touches the file system, so it runs on Dispatchers.IO with isUsableFile
        // deciding which candidate files count.
        val versions = withContext(Dispatchers.IO) {
            ScanVersions.resolve(imagePath, ScanVersions::isUsableFile)
        }
        // The resolved versions are published before any cleaned copy is made, so the user can
        // already see the original while it is being created.
        value = versions
        // 보정본이 아직 없는 장은 이 화면에서 지연 생성한다.
        val originalPath = versions.original ?: return@produceState
        if (versions.clean != null) return@produceState
        // If cleanPathOrCreate hands back the original path itself, no separate cleaned file
        // exists. In that case value keeps clean as null rather than listing the same file twice.
        val storage = ScanPipeline.storage(context)
        val created = ScanPipeline.cleanPathOrCreate(storage, originalPath)
        if (created != originalPath) value = versions.copy(clean = created)
    }
    val current = paths
    val hasBoth = current?.hasBoth == true
    // 보정본이 있는 한 기본은 항상 보정본. 원본은 사용자가 명시적으로 고른 경우에만 보인다.
    val selectedPath = when {
        current == null -> null
        hasBoth -> if (selectedTab.intValue == TAB_ORIGINAL) current.original else current.clean
        else -> current.best
    }
    val selectedFile = selectedPath?.let(::File)
    val ready = selectedFile != null
    // preferClean follows the visible version, so share, save and export act on the version the
    // user is looking at. It is true whenever only one version exists.
    val showingOriginal = hasBoth && selectedTab.intValue == TAB_ORIGINAL
    val preferClean = !showingOriginal
    // The subtitle is dropped when it is blank or repeats the title, for example when displayName
    // was left at its default.
    val subtitle = displayName.takeIf { it.isNotBlank() && it != title }
    val action = busyAction.value

    // Each time an image becomes available, the pinch/double-tap hint shows for 2.8 seconds.
    // Tapping the image hides it sooner.
    LaunchedEffect(ready) {
        if (ready) {
            showHint.value = true
            delay(2_800)
            showHint.value = false
        }
    }
    BackHandler(onBack = onBack)
    LightSystemBarIcons()

    // Dismissing the current snackbar first makes a new message replace the old one instead of
    // waiting behind it.
    fun showMessage(message: String, tone: BannerTone? = null) {
        scope.launch {
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showFlexSnackbar(message, tone)
        }
    }

    // busyAction is set before the coroutine starts, so a second tap in the same frame is
    // rejected. It is cleared before the message is shown, so the buttons come back with the
    // snackbar. An ImageActionException supplies its own text, and any other failure gets the
    // generic message.
    fun save(file: File?) {
        if (file == null || busyAction.value != null) return
        busyAction.value = ViewerAction.Save
        scope.launch {
            val result = ImageActions.saveToGallery(context, file, displayName, preferClean)
            busyAction.value = null
            result.fold(
                onSuccess = {
                    showMessage(
                        "갤러리에 저장했어요 · 사진 › FLEX HELPER",
                        BannerTone.Success,
                    )
                },
                onFailure = { error ->
                    showMessage(
                        (error as? ImageActionException)?.message
                            ?: "갤러리에 저장하지 못했어요.",
                        BannerTone.Error,
                    )
                },
            )
        }
    }

    // Handles the storage-permission answer. A grant continues straight into save, which again
    // checks for a file and a free busy slot. A denial only shows a warning.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            save(selectedFile)
        } else {
            showMessage("사진을 저장하려면 저장 권한을 허용해 주세요.", BannerTone.Warning)
        }
    }
    val exportDoc = remember { ImageDocumentContract() }
    // A null uri means the user left the picker, so nothing happens. Busy state is set only after
    // a location is chosen, not while the picker is open. Coroutine cancellation is rethrown
    // rather than reported as a failed save.
    val exportLauncher = rememberLauncherForActivityResult(exportDoc) { uri ->
        val pending = selectedFile
        if (uri != null && pending != null) {
            busyAction.value = ViewerAction.Export
            scope.launch {
                ImageActions.exportToUri(context, pending, uri, preferClean).onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    showMessage(throwable.message ?: "파일에 저장하지 못했어요.", BannerTone.Error)
                }
                busyAction.value = null
            }
        }
    }
    // Share has no success or failure message. It only holds the busy slot until shareScan
    // returns.
    val share = {
        val file = selectedFile
        if (file != null && busyAction.value == null) {
            busyAction.value = ViewerAction.Share
            scope.launch {
                ImageActions.shareScan(context, file, preferClean = preferClean)
                busyAction.value = null
            }
        }
    }
    // Asks for WRITE_EXTERNAL_STORAGE only when needsStoragePermission says the device requires
    // it. Otherwise it saves directly.
    val saveToGallery = {
        if (ImageActions.needsStoragePermission(context)) {
            requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            save(selectedFile)
        }
    }
    // Checks run in order. With no file, nothing happens. A caller-supplied onExport is called
    // next, before the busy check. Only the built-in picker path is blocked by a running action,
    // and it gets a file name suggested from displayName and the chosen version.
    val export = {
        val file = selectedFile
        when {
            file == null -> Unit
            onExport != null -> onExport()
            busyAction.value != null -> Unit
            else -> exportLauncher.launch(ImageActions.suggestedFileName(displayName, file, preferClean))
        }
    }

    // The image stage is built as a composable lambda that takes a Modifier, so both layouts share
    // the spinner, image and hint but give it their own size and insets.
    val version = @Composable { stageModifier: Modifier ->
        Box(stageModifier, contentAlignment = Alignment.Center) {
            if (current == null) {
                // 빈 화면을 피하려고 스피너를 중앙에 둔다.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    strokeWidth = 2.5.dp,
                )
            } else {
                // Once paths are known, selectedPath can still be null. orEmpty passes an empty
                // path to ZoomableImage instead of null.
                ZoomableImage(
                    imagePath = selectedPath.orEmpty(),
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = title,
                    onTap = { showHint.value = false },
                )
            }
            // The hint is drawn inside the stage Box after the image, so it sits on top of it,
            // anchored to the bottom centre.
            GestureHint(
                visible = showHint.value,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
            )
        }
    }

    // 뷰어는 항상 어두운 배경 위라 아이콘/글자는 밝게 고정한다.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
     // BoxWithConstraints exposes maxHeight, which decides the layout below. It also lets the
     // snackbar overlay both layouts.
     BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(ViewerBackground),
    ) {
        // For example, a 400dp-tall split-screen window is below the 480dp threshold and gets the
        // side rail. A 700dp window keeps the bottom bar.
        val shortSpace = maxHeight < ShortWindowHeight
        if (shortSpace) {
            // 창을 줄이거나 분할해도 보이도록 버튼을 옆으로 재배치 + 스크롤한다.
            Column(modifier = Modifier.fillMaxSize()) {
                CompactViewerTopBar(
                    title = title,
                    subtitle = subtitle,
                    onBack = onBack,
                    showTabs = hasBoth,
                    selectedTab = selectedTab.intValue,
                    onSelectTab = { index -> selectedTab.intValue = index },
                    reduced = reducedMotion,
                )
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The stage takes the start and bottom system-bar insets. The rail takes end
                    // and bottom, so neither side is covered by system bars.
                    version(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .windowInsetsPadding(
                                FlexWindowInsets.systemBars.only(
                                    WindowInsetsSides.Start + WindowInsetsSides.Bottom,
                                ),
                            ),
                    )
                    ViewerActionRail(
                        enabled = ready,
                        busy = action,
                        onShare = share,
                        onSave = saveToGallery,
                        onExport = export,
                    )
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                ViewerTopBar(title = title, subtitle = subtitle, onBack = onBack)
                // With reduced motion, the tab row appears and disappears instantly instead of
                // fading and resizing.
                val tabEnter = if (reducedMotion) fadeIn(snap()) else fadeIn(tween(220)) + expandVertically()
                val tabExit = if (reducedMotion) fadeOut(snap()) else fadeOut(tween(150)) + shrinkVertically()
                AnimatedVisibility(visible = hasBoth, enter = tabEnter, exit = tabExit) {
                    VersionTabs(selectedTab.intValue) { index -> selectedTab.intValue = index }
                }
                version(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .windowInsetsPadding(FlexWindowInsets.systemBars.only(WindowInsetsSides.Horizontal)),
                )
                ViewerActions(
                    enabled = ready,
                    busy = action,
                    onShare = share,
                    onSave = saveToGallery,
                    onExport = export,
                )
            }
        }
        // In the compact layout, the end padding equals the rail width so the snackbar does not
        // cover the rail's buttons. In the wide layout, 104dp lifts it above the bottom button
        // bar.
        FlexSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(FlexWindowInsets.bottom)
                // 좁은 창에서는 오른쪽 버튼 레일을 피하고, 넓은 창에서는 하단 버튼 위로 띄운다.
                .padding(
                    end = if (shortSpace) ActionRailWidth else 0.dp,
                    bottom = if (shortSpace) 12.dp else 104.dp,
                ),
        )
    }
    }
}

/**
 * The back button is pinned to the start, and the title column is padded 56dp on both sides. This
 * keeps a centred title clear of the button and still truly centred.
 */
@Composable
private fun ViewerTopBar(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(FlexWindowInsets.top)
            .height(56.dp)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        FlexIconButton(
            icon = FlexIcons.back,
            contentDescription = "뒤로 가기",
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            tint = Color.White,
        )
        Column(
            modifier = Modifier.padding(horizontal = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { heading() },
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 좁은 창용 단일 행. 버튼이 옆 레일로 빠지므로 제목과 탭을 한 줄에 둔다. */
@Composable
private fun CompactViewerTopBar(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    showTabs: Boolean,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    reduced: Boolean,
) {
    // One 52dp row holds back, title and tabs, because the actions have moved to the side rail.
    // The title column takes the remaining width, so long titles are ellipsized before the tabs
    // shrink.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(FlexWindowInsets.top)
            .height(52.dp)
            .padding(start = 4.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlexIconButton(
            icon = FlexIcons.back,
            contentDescription = "뒤로 가기",
            onClick = onBack,
            tint = Color.White,
        )
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { heading() },
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        AnimatedVisibility(
            visible = showTabs,
            enter = if (reduced) fadeIn(snap()) else fadeIn(tween(220)),
            exit = if (reduced) fadeOut(snap()) else fadeOut(tween(150)),
        ) {
            // The option order must match TAB_CLEAN (0, cleaned) and TAB_ORIGINAL (1, original),
            // because the selected index is stored and compared as those constants.
            SegmentedTabs(
                options = listOf("보정본", "원본"),
                selectedIndex = selectedTab,
                onSelect = onSelectTab,
                modifier = Modifier.width(184.dp),
                trackColor = ViewerControl,
            )
        }
    }
}

/**
 * Wide-layout tab row plus a one-line caption. The caption cross-fades whenever the selected tab
 * changes and describes the version that is now shown.
 */
@Composable
private fun VersionTabs(
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SegmentedTabs(
            options = listOf("보정본", "원본"),
            selectedIndex = selected,
            onSelect = onSelect,
            modifier = Modifier.width(220.dp),
            trackColor = ViewerControl,
        )
        Spacer(Modifier.height(8.dp))
        AnimatedContent(
            targetState = selected,
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(150)) },
            label = "version-caption",
        ) { tab ->
            Text(
                text = if (tab == TAB_ORIGINAL) {
                    "원본은 저장·공유된 파일과 같아요 · 꾹 눌러 필터 변경"
                } else {
                    "문서처럼 정리되고 필터를 언제든 바꿀 수 있어요"
                },
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Every button is disabled while any action runs, but only the running one shows a spinner.
 * enabled is false until a version has been resolved.
 */
@Composable
private fun ViewerActions(
    enabled: Boolean,
    busy: ViewerAction?,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onExport: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(FlexWindowInsets.bottom),
        contentAlignment = Alignment.Center,
    ) {
        // The width cap keeps the three buttons grouped on wide screens instead of spreading
        // across the whole window.
        Row(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            ViewerActionButton(
                icon = Icons.Rounded.IosShare,
                label = "공유",
                enabled = enabled && busy == null,
                loading = busy == ViewerAction.Share,
                onClick = onShare,
                modifier = Modifier.weight(1f),
            )
            ViewerActionButton(
                icon = Icons.Rounded.Download,
                label = "갤러리에 저장",
                enabled = enabled && busy == null,
                loading = busy == ViewerAction.Save,
                onClick = onSave,
                modifier = Modifier.weight(1f),
            )
            ViewerActionButton(
                icon = Icons.Rounded.DriveFolderUpload,
                label = "내보내기",
                enabled = enabled && busy == null,
                loading = busy == ViewerAction.Export,
                onClick = onExport,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** 좁은 창에서 하단 바 대신 쓰는 오른쪽 보조 패널. 레이블은 잘리지 않게 2줄 허용. */
@Composable
private fun ViewerActionRail(
    enabled: Boolean,
    busy: ViewerAction?,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onExport: () -> Unit,
) {
    // The fixed width is the same ActionRailWidth the snackbar pads by. verticalScroll keeps all
    // three buttons reachable when the window is too short to fit them.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .windowInsetsPadding(
                FlexWindowInsets.systemBars.only(WindowInsetsSides.End + WindowInsetsSides.Bottom),
            )
            .width(ActionRailWidth)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ViewerActionButton(
            icon = Icons.Rounded.IosShare,
            label = "공유",
            enabled = enabled && busy == null,
            loading = busy == ViewerAction.Share,
            onClick = onShare,
            modifier = Modifier.fillMaxWidth(),
            compact = true,
        )
        ViewerActionButton(
            icon = Icons.Rounded.Download,
            label = "갤러리에 저장",
            enabled = enabled && busy == null,
            loading = busy == ViewerAction.Save,
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            compact = true,
        )
        ViewerActionButton(
            icon = Icons.Rounded.DriveFolderUpload,
            label = "내보내기",
            enabled = enabled && busy == null,
            loading = busy == ViewerAction.Export,
            onClick = onExport,
            modifier = Modifier.fillMaxWidth(),
            compact = true,
        )
    }
}

@Composable
private fun ViewerActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A button is dimmed only when it is disabled and not loading, so the running action stays
    // fully opaque while its spinner shows. For example, while Save runs, Share gets icon alpha
    // 0.4 and label alpha 0.4 × 0.88 = 0.352.
    val alpha = if (!enabled && !loading) 0.4f else 1f
    Column(
        modifier = modifier
            .flexClickable(
                onClick = onClick,
                enabled = enabled,
                shape = RoundedCornerShape(16.dp),
                rippleColor = Color.White,
                role = Role.Button,
            )
            .padding(vertical = if (compact) 4.dp else 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 44.dp else 52.dp)
                .clip(CircleShape)
                .background(ViewerControl),
            contentAlignment = Alignment.Center,
        ) {
            if (loading) {
                // The spinner replaces the icon inside the same circle, so the button keeps its
                // size while loading.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // The icon has no content description because the visible label below it already
                // names the action.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White.copy(alpha = alpha),
                )
            }
        }
        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
        // The label is always a bit fainter than the icon. In compact mode it may wrap to two
        // lines because the rail is narrow.
        Text(
            text = label,
            style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
            color = Color.White.copy(alpha = alpha * 0.88f),
            textAlign = TextAlign.Center,
            // 좁은 레일에서는 레이블을 두 줄까지 허용한다.
            maxLines = if (compact) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun GestureHint(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Fades the pill in and out with the default animations. The caller decides when visible
    // changes and where the pill is placed.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        GesturePill()
    }
}

@Composable
internal fun GesturePill() {
    // The 50-percent corner radius makes the row a fully rounded pill whatever its final width.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xEB333D4B))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.TouchApp,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.9f),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "두 손가락으로 확대하거나 두 번 탭해 보세요",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White.copy(alpha = 0.9f),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Tab indices that are stored in selectedTab and compared against the SegmentedTabs selection.
 */
private const val TAB_CLEAN = 0
private const val TAB_ORIGINAL = 1

/**
 * Windows shorter than this height use the compact layout with the side rail. ActionRailWidth
 * sizes that rail and the snackbar's end padding.
 */
private val ShortWindowHeight = 480.dp
private val ActionRailWidth = 96.dp
