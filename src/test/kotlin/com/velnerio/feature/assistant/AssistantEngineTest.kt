package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ai.ToolChatRequest
import com.velnerio.core.ai.ToolChatResult
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The local engine's conversation memory: carried on a follow-up, dropped on a fresh question and after three minutes. */
class AssistantEngineTest {

    private var now = Instant.parse("2026-11-12T01:00:00Z")
    private val clock = object : Clock() {
        override fun getZone(): ZoneId = ZoneId.of("Asia/Seoul")
        override fun withZone(zone: ZoneId?): Clock = this
        override fun instant(): Instant = now
    }
    private val prompts = mutableListOf<String>()

    /** The model's part: answers with the question's own words through respond, and keeps the prompt. */
    private val model = object : ToolChatRunner {
        override suspend fun run(request: ToolChatRequest, execute: suspend (AiToolCall) -> AiToolOutput): AiResult<ToolChatResult> {
            prompts += request.instructions
            val input = buildJsonObject { put("answer", JsonPrimitive("${request.userText} 답이에요.")) }
            return AiResult.Ok(ToolChatResult(input, "", emptyList(), AiProvider.CLAUDE, "m", 0))
        }
    }

    private val engine = AssistantEngine(runner = model, features = emptyList(), screens = emptyList(), clock = clock)

    @Test
    fun followUpCarriesTheLastAnswerUntilThreeMinutesPass() = runBlocking {
        engine.ask("홍길동 님 계약서 보여줘")
        engine.ask("그 사람 계약 금액은?", inContext = true)
        assertTrue(prompts[1], prompts[1].contains("홍길동 님 계약서 보여줘"))

        engine.ask("이번 달 계약 몇 건이야?")
        assertFalse(prompts[2], prompts[2].contains(AssistantPrompt.CONVERSATION_TITLE))

        now = now.plusSeconds(181)
        engine.ask("그건 언제야?", inContext = true)
        assertFalse(prompts[3], prompts[3].contains(AssistantPrompt.CONVERSATION_TITLE))
    }
}
