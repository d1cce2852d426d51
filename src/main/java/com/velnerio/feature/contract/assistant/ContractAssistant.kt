/*
 * Connects the contract and member domain to the assistant with one search tool, a fixed set of
 * screens and optional navigation. The search tool first loads the full contract list through the
 * injected suspend provider on the caller's context. It then filters that snapshot on
 * Dispatchers.Default, passing today's date and the shared listRefs. Navigation screens and
 * navigation resolution both depend on localIdOf: when it is null, neither is offered.
 */
package com.velnerio.feature.contract.assistant

import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.ContractScanRoute
import com.velnerio.feature.contract.MemberHomeRoute
import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * 계약·회원 도메인의 [FeatureAssistant].
 *
 * 계약 검색 도구는 [contracts]로 받은 전체 계약 스냅샷을 백그라운드 디스패처에서 거른다.
 * [localIdOf]가 없으면 내비게이션 화면을 노출하지 않는다.
 */
class ContractAssistant(
    private val contracts: suspend () -> List<ContractRecord>,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val localIdOf: ((String) -> Long?)? = null,
    private val memberAnchorOf: (String) -> Long? = { null },
) : FeatureAssistant {

    // One instance lives as long as the assistant and is handed to every search run, so any state
    // it keeps carries over from call to call.
    private val listRefs = ListRefs("ct-list")

    override val promptGuide = PROMPT_GUIDE

    override val tools = listOf(
        AssistantTool(
            name = "search_contracts",
            description = "회원 계약서(입회신청서)를 찾아요. name(이름 일부, '님'·띄어쓰기 무시), phone_digits(연락처 숫자 일부), date_from·date_to(계약일 YYYY-MM-DD, 양 끝 포함, 계약일이 없으면 스캔한 날), join_route(가입경로), keyword(특이사항에 들어간 말)로 걸러요. 여러 조건은 모두 함께 적용돼요. 계약 목록과 같은 사람끼리 묶은 회원(members)을 돌려줘요. 연락처는 끝 4자리만 보여요. 조건 없이 부르면 전체 계약을 최근 것부터 줘요. 금액이 없는 계약은 합계에 0원으로 들어가요: contracts_without_amount가 있으면 그만큼 합계(amount_sum, total_amount)에서 빠졌다고 말해요. member_ref는 회원 관리에서 그 회원 정보(그 사람의 계약 전체)를 열어요. 결제방식별 금액은 payment_amounts(카드·현금·이체·기타 -> 원)에 있어요. 없으면 나눠 낸 금액을 모르는 거예요. list_ref는 이 결과와 똑같은 계약 목록 화면이에요. 목록 화면은 이름·연락처로만 걸러져서 날짜·가입경로·특이사항 조건이 있으면 list_ref 대신 list_note가 와요. list_ref가 없으면 show는 null로 두고 맞는 계약을 cards로 보여 줘요(calendar_ref는 그 날짜나 그 달의 계약 달력 화면이에요: date_from·date_to가 하루이거나 한 달 전체이고 다른 조건이 없을 때만 와요. '달력으로 보여줘'면 show에 calendar_ref를 넣어요)(사장님이 꼭 화면을 원하면 screen-contract-list를 열고, 걸러지지 않은 전체 목록이라고 말해요).",
            inputSchema = ContractAssistantSearch.inputSchema,
            progressLabel = "계약서를 찾고 있어요",
            run = { input ->
                val snapshot = contracts()
                withContext(Dispatchers.Default) {
                    // today() is evaluated per call rather than at construction, so each search
                    // uses the date at the time of the call. The snapshot was fetched before the
                    // dispatcher switch, so only the filtering runs on Default.
                    ContractAssistantSearch.run(snapshot, input, today(), listRefs)
                }
            },
        ),
    )

    // These screens are listed whether or not localIdOf is set. Two of the ids repeat
    // CALENDAR_SCREEN_REF and MEMBER_SCREEN_REF below, so a rename must change both places.
    override val screens = listOf(
        AssistantScreen("screen-contract-list", "계약서 관리", ContractHomeRoute()),
        AssistantScreen(
            "screen-contract-calendar",
            "계약 달력 (이번 달)",
            ContractHomeRoute(tab = "Calendar"),
        ),
        AssistantScreen("screen-contract-scan", "계약서 스캔·가져오기", ContractScanRoute),
        AssistantScreen("screen-member-list", "회원 관리", MemberHomeRoute()),
    )

    // localIdOf is fixed at construction, so a given instance always returns the same one of these
    // two lists.
    override val navScreens get() =
        if (localIdOf != null) ContractNav.SCREENS else emptyList()

    // Yields null for every screen when localIdOf is absent. memberAnchorOf defaults to returning
    // null for any input.
    override fun resolveNav(screen: String, args: JsonObject) =
        localIdOf?.let { ContractNav.resolve(screen, args, it, memberAnchorOf) }

    companion object {
        // ── 시스템 프롬프트 ──────────────────────────────────────────────
        const val PROMPT_GUIDE = "계약서 관리에는 스캔한 회원 입회신청서(계약서)가 있어요: 이름, 연락처, 가입경로, 결제방식, 금액, 계약일, 특이사항. 이름·연락처가 같은 계약은 한 회원으로 묶여요(search_contracts의 members, 한 회원에 계약이 여러 건일 수 있어요). 회원은 '회원 관리'(screen-member-list)에, 계약은 '계약서 관리'에 따로 있어요: 회원을 보여 줄 때는 member_ref, 계약은 ref를 열어요. '카드로 얼마 냈어?' 같은 질문은 계약의 payment_amounts(결제방식별 금액)로 답해요. 연락처는 끝 4자리만 볼 수 있으니 전체 번호는 말하지 말고, 사람은 name('님'·띄어쓰기 없이)이나 phone_digits로 찾아 주세요. 계약서 관리에는 목록/달력 보기가 있어요: 달력은 날짜마다 계약 건수를 보여 주고, 고른 날(처음에는 오늘)의 계약이 아래에 나와요. '언제 계약했는지 달력으로' 같은 요청은 search_contracts를 date_from·date_to로 불러 calendar_ref를 열고, 이번 달 달력은 screen-contract-calendar예요."

        // ── 화면 참조 ────────────────────────────────────────────────────
        const val CALENDAR_SCREEN_REF = "screen-contract-calendar"
        /**
         * Must match the id strings passed to AssistantScreen in the screens list.
         */
        const val MEMBER_SCREEN_REF = "screen-member-list"
    }
}
