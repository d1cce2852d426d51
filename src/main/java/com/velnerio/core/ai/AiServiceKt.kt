package com.velnerio.core.ai

import android.content.Context
import com.velnerio.core.ai.internal.AiServiceImpl
import com.velnerio.core.ai.internal.ServerAiService

/** 기본 [AiService] 생성. */
fun createAiService(context: Context): AiService = AiServiceImpl.obtain(context)

/**
 * 서버 중계용 [AiService] 생성. [gateway]를 통해 호출하는 [ServerAiService]를 돌려준다.
 */
fun createServerAiService(context: Context, gateway: AiGateway): AiService =
    ServerAiService(context.applicationContext, gateway)
