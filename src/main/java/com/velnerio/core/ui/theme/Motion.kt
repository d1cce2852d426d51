package com.velnerio.core.ui.theme

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

/**
 * Reduced Motion 값을 위에서 주입할 때 쓰는 로컬.
 *
 * `null`이면 주입된 값이 없다는 뜻이며, 이때는 시스템 설정을 직접 관찰한다.
 */
val LocalReducedMotion = compositionLocalOf<Boolean?> { null }

/**
 * 모션 분기용 reduced-motion 값. [LocalReducedMotion]에 값이 있으면 그 값을,
 * 없으면 [observeReducedMotion]으로 시스템 설정을 관찰한 값을 쓴다.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    // An injected value skips the system observer entirely, and switching between null and a value
    // adds or removes that observer.
    return LocalReducedMotion.current ?: observeReducedMotion()
}

/**
 * 시스템 `ANIMATOR_DURATION_SCALE` 설정을 관찰해 0이면 reduced로 본다.
 * 컴포지션을 떠나면 관찰을 해제한다.
 */
@Composable
fun observeReducedMotion(): Boolean {
    // Compose 프리뷰에선 시스템 설정을 읽지 않고 모션을 켠 것으로 둔다.
    if (LocalInspectionMode.current) return false

    val resolver = LocalContext.current.applicationContext.contentResolver
    val observed = remember(resolver) {
        ReducedMotionHolder(resolver)
    }
    // Keyed on the holder, so each new holder gets exactly one start and stop pair.
    DisposableEffect(observed) {
        observed.start()
        onDispose { observed.stop() }
    }
    return observed.reduced
}

/**
 * [Settings.Global.ANIMATOR_DURATION_SCALE]를 읽어 0이면 reduced로 보관하고,
 * [start]/[stop] 사이 동안 설정 변경을 관찰한다.
 */
private class ReducedMotionHolder(private val resolver: ContentResolver) {

    var reduced by mutableStateOf(read())
        private set

    /** 설정이 바뀌면 값을 다시 읽는다. */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // The main-looper handler delivers this on the main thread, where the state write is made.
        override fun onChange(self: Boolean) {
            reduced = read()
        }
    }

    fun start() {
        try {
            resolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer,
            )
        } catch (_: Throwable) {
            // 관찰 등록 실패는 무시한다.
        }
        // Re-read after registering so a change made before the observer was attached is not
        // missed.
        reduced = read()
    }

    fun stop() {
        try {
            resolver.unregisterContentObserver(observer)
        } catch (_: Throwable) {
            // 관찰 해제 실패는 무시한다.
        }
    }

    private fun read(): Boolean {
        return try {
            val scale = Settings.Global.getFloat(
                resolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
            // Only an exact 0 counts as reduced; a missing setting defaults to 1, and 0.5 still
            // animates.
            scale == 0f
        } catch (_: Throwable) {
            // A failed read leaves motion on.
            false
        }
    }
}
