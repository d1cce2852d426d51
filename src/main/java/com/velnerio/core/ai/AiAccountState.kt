package com.velnerio.core.ai

/**
 * 두 제공자의 로그인·크레딧 상태를 묶은 묶음.
 *
 * - [activeProvider]: 분석에 쓰기로 정한 쪽.
 * - [loaded]: 상태를 적어도 한 번 받아 왔는지.
 */
data class AiAccountState(
    val claude: ProviderState,
    val openAi: ProviderState,
    val activeProvider: AiProvider?,
    val quality: AnalysisQuality,
    val loaded: Boolean,
    /** true면 제공자 후보가 Claude 하나로 좁혀진다. */
    val serverMode: Boolean = false,
) {
    /**
     * Exhaustive when: a new AiProvider entry won't compile until it is mapped here.
     */
    fun of(provider: AiProvider): ProviderState = when (provider) {
        AiProvider.CLAUDE -> claude
        AiProvider.OPENAI -> openAi
    }

    /** 화면에 드러낼 제공자 후보. */
    val offeredProviders: List<AiProvider>
        get() = if (serverMode) listOf(AiProvider.CLAUDE) else AiProvider.entries

    /** 둘 중 하나라도 로그인된 상태. */
    val anyLoggedIn: Boolean get() = claude.loggedIn || openAi.loggedIn

    /**
     * First logged-in provider other than the given one, in AiProvider.entries order; null if
     * none. serverMode is not consulted.
     */
    fun alternativeTo(provider: AiProvider): AiProvider? =
        AiProvider.entries.firstOrNull { it != provider && of(it).loggedIn }

    /** [alternativeTo] 중 크레딧이 바닥나지 않았고 키가 유효한 쪽만. */
    fun usableAlternativeTo(provider: AiProvider): AiProvider? =
        alternativeTo(provider)?.takeIf { of(it).credit != CreditStatus.EXHAUSTED && !of(it).keyInvalid }
}
