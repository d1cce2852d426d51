/*
 * Condenses an AssistantAnswer into a compact record for follow-up questions. of flattens the
 * whitespace, caps the question length and turns each card, plus any extra show reference, into
 * one short phrase. undone is not set there, so it stays false.
 */
package com.velnerio.feature.assistant

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantTarget

/**
 * 직전 답 하나를 이어 묻기용으로 기억한 것 — 질문, 답 본문, 보여 준 칸들의 구절.
 */
data class ConversationTurn(
    val answerId: Long,
    val question: String,
    val answer: String,
    val shown: List<String> = emptyList(),
    val wrote: Boolean = false,
    val undone: Boolean = false,
) {
    companion object {
        private const val MAX_QUESTION_CHARS = 100
        const val MAX_SHOWN = 6
        private const val MAX_TITLE_CHARS = 30

        private val SPACES = Regex("\\s+")

        /**
         * 답의 카드마다 구절을 남기고, 카드에 없는 근거(show)가 있으면 그것도 한 구절로 더한다.
         * 빈 구절과 중복은 빼고 최대 MAX_SHOWN 개만 둔다.
         */
        fun of(answer: AssistantAnswer): ConversationTurn {
            val remembered = buildList {
                answer.cards.forEach { target ->
                    add(shownLabel(target))
                }
                val show = answer.show
                // The show reference is added only when no card already has the same ref, so one
                // item is not listed twice.
                if (show != null && answer.cards.none { it.ref == show.ref }) {
                    add(oneLine("${show.ref} ${show.label}"))
                }
            }
            return ConversationTurn(
                answerId = answer.id,
                question = oneLine(answer.question).take(MAX_QUESTION_CHARS),
                answer = oneLine(answer.text),
                shown = remembered.filter(String::isNotEmpty).distinct().take(MAX_SHOWN),
                wrote = answer.undo != null,
            )
        }

        /** 칸 하나를 '참조 제목 날짜 종류' 한 구절로 — 카드가 없으면 참조와 화면 이름만. */
        internal fun shownLabel(target: AssistantTarget): String {
            val card = target.card ?: return oneLine("${target.ref} ${target.screenLabel}")
            val title = oneLine(card.title).let {
                // A title over 30 chars keeps 29 and gets an ellipsis, so a 40-char title comes
                // out 30 chars long.
                if (it.length > MAX_TITLE_CHARS) it.take(MAX_TITLE_CHARS - 1) + "…" else it
            }
            val kind = when (card.kind) {
                AssistantCardKind.CONTRACT -> "계약"
                AssistantCardKind.INVENTORY -> "입고 기록"
                AssistantCardKind.MEMBER -> "회원"
                AssistantCardKind.LESSON -> "레슨"
                AssistantCardKind.NOTE -> "레슨 기록"
                AssistantCardKind.MESSAGE -> "메시지"
            }
            // listOfNotNull drops an empty title and a missing date, so the shortest phrase is
            // just the ref and the kind.
            return listOfNotNull(
                target.ref,
                title.ifEmpty { null },
                card.date?.let(KoreanFormat::monthDay),
                kind,
            ).joinToString(" ")
        }

        /**
         * Turns each run of whitespace, newlines included, into one space and trims both ends.
         */
        private fun oneLine(text: String): String = text.replace(SPACES, " ").trim()
    }
}
