package com.velnerio.core.scan

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HideImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.velnerio.core.common.NormRect
import com.velnerio.core.ui.theme.FlexColors
import java.io.File

/**
 * [imagePath]의 [region]만 잘라 표시 가능한 비트맵을 비동기로 제공한다([ScanBitmaps] 사용).
 *
 * 경로/영역/크기가 바뀌면 자동으로 다시 디코드된다. dispose/경로 변경 시 코루틴이 취소돼
 * stale 결과가 덮어써지지 않는다.
 */
@Composable
fun rememberRegionBitmap(
    imagePath: String?,
    region: NormRect?,
    maxLongEdge: Int,
): State<ScanBitmapState> =
    produceState<ScanBitmapState>(initialValue = ScanBitmapState.Loading, imagePath, region, maxLongEdge) {
        // A null path keeps the state at Loading. Only a blank path counts as Failed.
        if (imagePath == null) return@produceState // imagePath 자체가 없으면 Loading 유지
        if (imagePath.isBlank()) {
            value = ScanBitmapState.Failed
            return@produceState
        }
        // A null region means the whole image. Region crops are cached; the full-page loader
        // decodes without the cache.
        val cropped = ScanBitmaps.loadRegion(
            imageFile = File(imagePath),
            region = region ?: NormRect.FULL,
            maxLongEdge = maxLongEdge,
            useCache = true,
        )
        // A null result from loadRegion is shown as Failed.
        value = cropped?.let { ScanBitmapState.Ready(it.asImageBitmap()) } ?: ScanBitmapState.Failed
    }

/**
 * [imagePath] 원본 전체를 다운샘플해 표시 가능한 비트맵을 비동기로 제공한다(페이지 썸네일용).
 * 다시 디코드/취소되는 시점은 [rememberRegionBitmap]과 같다.
 */
@Composable
fun rememberFullPageBitmap(
    imagePath: String?,
    maxLongEdge: Int,
): State<ScanBitmapState> =
    produceState<ScanBitmapState>(initialValue = ScanBitmapState.Loading, imagePath, maxLongEdge) {
        if (imagePath == null) return@produceState
        if (imagePath.isBlank()) {
            value = ScanBitmapState.Failed
            return@produceState
        }
        val full = ScanBitmaps.loadRegion(
            imageFile = File(imagePath),
            region = NormRect.FULL,
            maxLongEdge = maxLongEdge,
            useCache = false,
        )
        value = full?.let { ScanBitmapState.Ready(it.asImageBitmap()) } ?: ScanBitmapState.Failed
    }

/**
 * 이미지를 표시할 수 없을 때(파일 없음·디코드 실패·경로 없음) 쓰는 공용 자리표시자.
 *
 * "표시할 이미지가 없는" 경우를 아이콘+문구로 일관되게 표현해,
 * 각 화면이 따로 빈 박스/회색 칸을 두지 않도록 한다. 내용은 가운데 정렬한다.
 *
 * @param tint 아이콘·문구 색.
 * @param message 영역별 맥락에 맞는 안내 문구(예: "이미지를 불러올 수 없어요").
 * @param iconSize 아이콘 한 변 크기. 작은 카드에서는 줄여서 쓴다.
 */
@Composable
fun ImageUnavailable(
    tint: Color = FlexColors.grey400,
    modifier: Modifier = Modifier,
    message: String = "이미지를 불러올 수 없어요",
    iconSize: Dp = 28.dp,
) {
    Column(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the message text below carries the meaning.
        Icon(
            imageVector = Icons.Rounded.HideImage,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = tint,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 이 컴포저블이 보이는 동안 **시스템바(상태/내비게이션) 아이콘을 흰색**으로 밝혀
 * 어두운 배경 위에서도 잘 보이게 한다.
 *
 * 다이얼로그 창 안에서 쓰이면 그 다이얼로그 창을, 아니면 액티비티 창을 대상으로 한다.
 */
@Composable
fun LightSystemBarIcons() = SystemBarIcons(lightIcons = true)

/** [lightIcons]=true 면 시스템바 아이콘을 흰색, false 면 검은색으로 둔다(밝은 배경용). */
@Composable
fun SystemBarIcons(lightIcons: Boolean) {
    val view = LocalView.current
    // Edit-mode previews have no real window to change.
    if (view.isInEditMode) return
    // Inside a Compose dialog, the view's parent supplies the dialog's own window. That window
    // takes precedence over the activity window.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val activityWindow =
        (LocalActivity.current ?: LocalContext.current.findActivity())?.window
    val window = dialogWindow ?: activityWindow
    DisposableEffect(window, view, lightIcons) {
        // When no window is found, nothing is changed and dispose has nothing to restore.
        if (window == null) return@DisposableEffect onDispose {}
        val previous = applyIcons(window, view, lightIcons)
        onDispose {
            // 액티비티 창을 바꿨을 때만 컴포지션이 끝날 때 이전 상태로 되돌린다.
            // 다이얼로그 창이면 그대로 둔다.
            if (window !== dialogWindow) previous()
        }
    }

    // DisposableEffect는 키가 바뀔 때만 다시 돌므로, 액티비티 창일 때는 매 컴포지션마다
    // 아이콘을 다시 적용한다(다이얼로그 창은 진입 시 한 번만 설정).
    val desiredWindow = window
    SideEffect {
        // Only the activity window is set again on each composition, so a change made elsewhere
        // while this is shown gets overwritten. A dialog window is set once, by the effect.
        if (desiredWindow == null || desiredWindow === dialogWindow) return@SideEffect
        setIcons(WindowCompat.getInsetsController(desiredWindow, view), lightIcons)
    }
}

/** 시스템바 외관을 한 곳에서 설정한다 — 상태/내비 바 라이트 플래그는 항상 짝을 이룬다. */
private fun setIcons(c: WindowInsetsControllerCompat, lightIcons: Boolean) {
    // A light bar appearance means dark icons, so both flags are the negation of lightIcons.
    c.isAppearanceLightStatusBars = !lightIcons
    c.isAppearanceLightNavigationBars = !lightIcons
}

/**
 * [lightIcons]로 시스템바 아이콘을 설정해 두고, 이전 상태로 되돌리는 동작을 반환한다.
 * [DisposableEffect]의 onDispose에서 원복할 때 쓴다.
 */
private fun applyIcons(
    window: android.view.Window,
    view: android.view.View,
    lightIcons: Boolean,
): () -> Unit {
    val c = WindowCompat.getInsetsController(window, view)
    // Both flags are read before setIcons runs, so the returned restore puts back the earlier
    // values rather than the new ones.
    val prevStatusLight = c.isAppearanceLightStatusBars
    val prevNavLight = c.isAppearanceLightNavigationBars
    setIcons(c, lightIcons)
    return {
        c.isAppearanceLightStatusBars = prevStatusLight
        c.isAppearanceLightNavigationBars = prevNavLight
    }
}
