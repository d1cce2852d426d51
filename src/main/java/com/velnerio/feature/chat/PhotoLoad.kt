package com.velnerio.feature.chat

import java.io.File

/** 사진 보기의 원본 받기 상태. */
internal sealed interface PhotoLoad {
    data object Loading : PhotoLoad
    data class Ready(val file: File) : PhotoLoad
    data class Failed(val message: String) : PhotoLoad
}
