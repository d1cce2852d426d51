package com.velnerio.core.ai.internal

/** JPEG 编码后的图片。[base64] 不含 data URL 前缀，[dataUrl] 拼出完整 data URL。 */
internal class EncodedImage(
    val base64: String,
    val width: Int,
    val height: Int,
    val byteCount: Int,
) {
    /**
     * Always JPEG. byteCount is stored as given, not derived from base64.
     */
    val mediaType: String get() = "image/jpeg"
    val dataUrl: String get() = "data:$mediaType;base64,$base64"
}
