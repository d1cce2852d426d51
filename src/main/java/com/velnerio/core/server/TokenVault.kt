package com.velnerio.core.server

/**
 * 토큰 문자열을 보관하는 저장소 경계.
 */
interface TokenVault {
    /** 저장된 값을 반환한다. 없으면 null. */
    suspend fun read(): String?

    /** 값을 보관한다. */
    suspend fun write(value: String)

    /** 저장된 값을 삭제한다. */
    suspend fun clear()
}
