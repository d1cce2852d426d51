/*
 * Maps fixed admin code strings to Korean display text. Unknown quality and action codes are shown
 * as given, while any unknown match code gets one generic fallback sentence.
 */
package com.velnerio.feature.account.admin

object AdminText {
    fun qualityLabel(value: String): String = when (value) {
        "normal" -> "보통"
        "accurate" -> "정확하게"
        "best" -> "최고"
        else -> value
    }

    fun matchText(match: String): String = when (match) {
        "phone" -> "전화번호는 같은데 이름이 달라요"
        "name" -> "이름은 같은데 회원 기록에 번호가 없어요"
        else -> "확인이 필요해요"
    }

    fun accessAction(action: String): String = when (action) {
        "member.list" -> "회원 목록을 봤어요"
        "member.read" -> "회원 정보를 봤어요"
        "contract.list" -> "계약 목록을 봤어요"
        "contract.read" -> "계약을 봤어요"
        "progress.read" -> "진척도를 봤어요"
        "import.read" -> "옮기기 자료를 봤어요"
        "chat.read" -> "대화방을 읽었어요"
        "media.read" -> "사진·영상을 봤어요"
        else -> action
    }

    /**
     * Lists exactly the three codes qualityLabel translates, in the same order.
     */
    val qualityValues: List<String> = listOf("normal", "accurate", "best")
}
