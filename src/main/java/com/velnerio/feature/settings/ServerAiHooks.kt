package com.velnerio.feature.settings

import androidx.compose.runtime.Composable

/**
 * 서버 모드일 때 앱이 끼워 넣는 AI 대체 구현.
 *  - [title] : 설정 첫 줄 제목.
 *  - [status]: 설정 첫 줄에 보일 상태 문구.
 *  - [screen]: AI 계정 화면 대신 그리는 화면. 뒤로 가기 콜백을 받는다.
 * null이면(= 기본 클라이언트 모드) 기존 AiAccountRoute 경로를 그대로 쓴다.
 */
class ServerAiHooks(
    val title: String,
    val status: @Composable () -> String,
    val screen: @Composable (onBack: () -> Unit) -> Unit,
)
