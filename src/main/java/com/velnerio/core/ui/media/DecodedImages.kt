package com.velnerio.core.ui.media

import android.content.Context
import coil3.SingletonImageLoader

/**
 * 업로드한 이미지가 디코딩돼 들어간 Coil **메모리 캐시**를 통째로 비운다.
 * 실패해도 예외를 밖으로 던지지 않는다.
 */
object DecodedImages {
    fun clear(context: Context) {
        // memoryCache is nullable; when no memory cache exists, nothing is cleared.
        runCatching { SingletonImageLoader.get(context.applicationContext).memoryCache?.clear() }
    }
}
