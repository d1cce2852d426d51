/*
 * Builds the grip feature's assistant setup, which offers no tools and two screens tied to routes.
 * It also builds a prompt text that lists every grip in GripCatalog with its won price. That text
 * is built once, on the first read of promptGuide, and the same string is reused after that.
 */
package com.velnerio.feature.grip

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.grip.domain.GripCatalog

object GripAssistant : FeatureAssistant {

    override val promptGuide: String by lazy { buildPromptGuide() }

    override val tools = emptyList<AssistantTool>()

    /**
     * These ref strings must match the screen refs written into the prompt text, since the prompt
     * tells the assistant which ref to open.
     */
    override val screens = listOf(
        AssistantScreen(ref = "screen-grip-home", label = "그립 추천", route = GripHomeRoute),
        AssistantScreen(ref = "screen-grip-catalog", label = "그립 가격표", route = GripCatalogRoute),
    )

    /**
     * 그립 가격표 전부 — 첫 호출에서 한 번만 build.
     * 브랜드별로 묶어, 브랜드 첫 그립에만 브랜드명을 붙이고 나머지는 모델명만 나열한다.
     */
    internal fun buildPromptGuide(): String {
        // Brands are joined with " / " and grips within a brand with ", ". For example, brand A
        // with models X and Y gives "A X price, Y price".
        val catalog = GripCatalog.groupedByBrand().joinToString(" / ") { (brand, grips) ->
            grips.mapIndexed { index, grip ->
                val name = when {
                    // A grip with no model name is listed under its brand name alone, whatever its
                    // position.
                    !grip.hasModelName -> brand
                    index == 0 -> "$brand ${grip.model}"
                    else -> grip.model.orEmpty()
                }
                "$name ${KoreanFormat.won(grip.price)}"
            }.joinToString(", ")
        }
        return "그립 추천은 손님에게 클럽 종류(스윙·퍼터), 손 크기, 땀·미끄러움, 원하는 촉감, 굵기, 추가로 중요한 점, 예산을 차례로 물어 매장 가격표 그립 중 1~3순위를 골라 주는 화면이에요(찾아볼 데이터나 도구는 없어요). "
            .plus("추천을 원하면 screen-grip-home, 가격표를 보려면 screen-grip-catalog를 열어 주세요. ")
            .plus("가격표(그립 ${GripCatalog.grips.size}종): ")
            .plus(catalog)
            .plus(". 가격표에 없는 그립은 가격을 지어내지 말고 가격표에 없다고 말해 주세요.")
    }
}
