/*
 * Builds the instruction text and the JSON output schema given to a model that reads scanned paper
 * membership contracts, and the per-scan task line that carries the scan date. Choice lists come
 * from the JoinRoute and PaymentMethod labels, and the allowed uncertain-field keys come from
 * ContractField keys, so the enums, the schema enumerations and the instruction text share one
 * source. The schema is built lazily on first access, while the instructions string is built when
 * the object initializes. The task text passes today's date so that a contract date with an
 * unreadable last year digit can be settled from the scan date.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.ai.JsonSchemas
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate

/**
 * Prompt text and JSON output schema for scanning paper membership contracts.
 */
object ContractPrompt {
    const val SCAN_CATEGORY = "contract"
    const val SCHEMA_NAME = "membership_contract"
    /**
     * These three keys match the literal names written into buildSchema ("line_ids",
     * "payment_amounts", "payment_other"), so renaming a key means changing both places.
     */
    const val LINE_IDS_KEY = "line_ids"
    const val PAYMENT_AMOUNTS_KEY = "payment_amounts"
    const val PAYMENT_OTHER_KEY = "payment_other"

    /**
     * Labels are taken in enum declaration order, which sets the order of the schema enumeration
     * and of the choice list printed in the instructions; the model must answer with these exact
     * label strings.
     */
    val joinRouteLabels: List<String> = JoinRoute.entries.map { it.label }

    val paymentLabels: List<String> = PaymentMethod.entries.map { it.label }

    // Keys of the per-payment-method amount fields, shared with the scan result parsing.
    val paymentAmountKeys: Map<String, PaymentMethod>
        get() = ContractScanKeys.paymentAmountKeys

    /**
     * Built once on first access, and Kotlin's default lazy is synchronized, so concurrent first
     * reads share one instance.
     */
    val schema: JsonObject by lazy { buildSchema() }

    /**
     * Wraps a nullable string answer together with the OCR line ids it was read from; name, phone,
     * contract_date and notes all use this shape, while amount uses the same shape with an integer
     * value.
     */
    private fun valueField(description: String): JsonObject =
        JsonSchemas.obj(
            "value" to JsonSchemas.string(description, nullable = true),
            "line_ids" to JsonSchemas.lineIds(LINE_IDS_DESCRIPTION),
        )

    /**
     * Each top-level field pairs its answer with a line_ids list so the result can point back to
     * OCR lines. payment_amounts gets one nullable integer field per entry of paymentAmountKeys;
     * the instructions name these as card, cash, transfer and other, so the map's keys must match
     * those names. contract_date stays a string because a missing year digit yields a partial form
     * such as "202-12-28". uncertain_fields may only hold ContractField keys.
     * is_membership_contract is the only non-nullable field.
     */
    private fun buildSchema(): JsonObject = JsonSchemas.obj(
        "name" to valueField(
            "'성명' 칸에 손으로 쓴 회원 이름. 담당자·신청자 서명이나 직원 이름은 절대 아님. 비어 있으면 null.",
        ),
        "phone" to valueField(
            "'연락처' 칸에 손으로 쓴 회원 전화번호를 적힌 그대로 (예: \"010-1234-5678\"). 없으면 null.",
        ),
        "join_routes" to JsonSchemas.obj(
            "values" to JsonSchemas.array(
                JsonSchemas.enumOf(joinRouteLabels),
                "가입경로 줄에서 표시(체크·동그라미 등)된 칸 모두. 신규 뒤 대괄호 안 세부 항목도 포함. 표시가 없으면 빈 배열.",
            ),
            "join_route_other" to JsonSchemas.string(
                "'기타( )'가 표시되고 괄호 안에 적힌 내용. 없으면 null.",
                nullable = true,
            ),
            "line_ids" to JsonSchemas.lineIds(LINE_IDS_DESCRIPTION),
        ),
        "payment_methods" to JsonSchemas.obj(
            "values" to JsonSchemas.array(
                JsonSchemas.enumOf(paymentLabels),
                "'가입금액' 줄의 결제방식 칸 중 표시된 것 모두(카드·현금·이체). 여러 개 가능. 표시가 없으면 빈 배열.",
            ),
            "payment_other" to JsonSchemas.string(
                "결제방식 '기타( )'에 표시가 있으면 괄호 안 내용(비어 있으면 \"기타\"). 표시가 없으면 null.",
                nullable = true,
            ),
            "payment_amounts" to JsonSchemas.obj(
                *paymentAmountKeys.map { (fieldKey, method) ->
                    fieldKey to JsonSchemas.integer(
                        "${method.label}로 낸 금액(원). 적혀 있지 않으면 null.",
                        nullable = true,
                    )
                }.toTypedArray(),
                description = "결제방식마다 금액이 따로 적혀 있을 때만(체크칸 옆·금액 칸·특이사항). " +
                    "없으면 모두 null.",
            ),
            "line_ids" to JsonSchemas.lineIds(LINE_IDS_DESCRIPTION),
        ),
        "amount" to JsonSchemas.obj(
            "value" to JsonSchemas.integer(
                "'합계 ₩' 칸의 금액(원)을 정수로 (예: 310000). 합계가 비어 있거나 읽을 수 없으면 null.",
                nullable = true,
            ),
            "line_ids" to JsonSchemas.lineIds(LINE_IDS_DESCRIPTION),
        ),
        "contract_date" to valueField(
            "맨 아래 '202_년 _월 _일'의 날짜를 YYYY-MM-DD로. 연도 마지막 자리가 안 보이면 그 자리를 빼고 '202-MM-DD'. 등록기간 날짜가 아님. 비어 있으면 null.",
        ),
        "notes" to valueField(
            "오른쪽 큰 '특이사항' 칸의 손글씨 전체(줄바꿈 유지). 비어 있으면 null.",
        ),
        "uncertain_fields" to JsonSchemas.array(
            JsonSchemas.enumOf(ContractField.entries.map { it.key }),
            "흐리거나 확신이 없는 항목, 결제방식 '기타' 표시, 비어 있는 합계처럼 사람이 확인해야 하는 항목의 키.",
        ),
        "is_membership_contract" to JsonSchemas.boolean(
            "이 이미지가 회원 가입 계약서(입회신청서·등록 신청서)로 보이면 true.",
        ),
    )

    /**
     * A compile-time constant, so it is already available when buildSchema runs, whichever
     * property triggers that first; every line_ids field in the schema shares this description.
     */
    private const val LINE_IDS_DESCRIPTION =
        "이 값을 읽은 OCR 줄 id (예: [\"L4\"], 그 칸의 라벨 줄 포함). 없으면 []."

    /**
     * Built eagerly in declaration order, so it must stay below joinRouteLabels and paymentLabels;
     * above them, those values would still be unset when the interpolations run. The
     * uncertain-field key list is interpolated from ContractField, the same source as the schema
     * enumeration, so both stay in agreement. The text covers the expected form layout, per-field
     * rules, fallbacks for other forms, how to judge check marks, and the partial "202-MM-DD" date
     * convention that the task's date argument later resolves. trimIndent removes the shared
     * leading indentation from every line.
     */
    val instructions: String = """
        당신은 골프 연습장의 종이 회원 가입 계약서('입회신청서') 스캔 이미지를 읽어 JSON으로 옮기는 데이터 입력 전문가입니다.
        양식에는 미리 인쇄된 항목 이름(라벨)·선택지·안내 문구와 손으로 쓴 값이 섞여 있습니다.
        값은 손글씨(또는 도장)로 채워진 부분입니다. 인쇄된 라벨, 예시 문구, 빈 칸 틀은 값이 아닙니다.
        이미지는 그림자와 배경을 지우고 흰 종이처럼 보정한 스캔입니다.

        [이 매장의 양식 — MAPLE TEE CLUB 입회신청서]
        - 맨 위: 제목 "입회신청서"와 "MAPLE TEE CLUB".
        - "1. 회원 필수기재 사항"
          · 첫 줄: 성명(손글씨 이름) 옆에 □남 □여, 생년월일, 연락처(손글씨 전화번호).
          · 다음 줄: 주소.
          · 다음 줄: 가입경로 □재등록 □신규 [ □소개( ) □인터넷 □현수막 □전단지 □기타( ) ]
            대괄호 안은 '신규'의 세부 경로입니다. 대괄호 안이든 밖이든 표시된 칸은 모두 values에 넣으세요.
        - "2. 직원 기재 사항"
          · 등록기간 202_년 _월 _일 ~ 202_년 _월 _일 ( 개월): 이용 기간입니다. 계약일이 아닙니다.
          · 그 아래 표: '가입금액' 줄에 □카드 □현금 □이체 □기타( ) — 결제방식 표시는 이 줄에 있습니다.
            이어서 GDR ₩, ( ) ₩, 락커임대 ₩, 골프레슨 ₩, 마지막 '합계 ₩' 줄.
          · 표 오른쪽의 큰 칸이 '특이사항'입니다.
        - 가운데 인쇄된 회칙·개인정보 수집 안내 문구와 동의함/동의하지 않음 체크는 무시하세요.
        - 맨 아래: 202_년 _월 _일 — "202"는 인쇄되어 있고 연도의 마지막 한 자리만 손으로 씁니다
          (인쇄된 202 + 손글씨 6 → 2026년). 이 날짜가 계약일입니다. 그 옆 담당자(직원 이름·서명), 신청자(서명).
        - 생년월일·주소·성별 칸은 이 앱에서 쓰지 않습니다. 읽지도 옮기지도 말고, 다른 항목과 헷갈리지만 마세요.

        [항목별 규칙]
        - name: '성명' 칸의 손글씨 이름만. 담당자 이름·서명, 신청자 서명, 업체명은 절대 이름이 아닙니다. 라벨("성명:")은 붙이지 마세요.
        - phone: '연락처' 칸의 회원 전화번호를 적힌 그대로. 인쇄된 매장 번호는 제외.
          숫자 일부가 안 보이면 지어내지 말고 읽은 만큼만 적은 뒤 uncertain_fields에 "phone"을 넣으세요.
        - join_routes.values: 선택지 [${joinRouteLabels.joinToString(", ")}] 중 표시된 칸 모두.
          join_route_other: '기타( )'가 표시되고 괄호 안에 내용이 있으면 그 내용, 아니면 null.
        - payment_methods.values: '가입금액' 줄의 [${paymentLabels.joinToString(", ")}] 중 표시된 것 모두. 여러 개가 함께 표시될 수 있습니다(예: 카드와 이체).
          payment_other: '기타( )'에 표시가 있으면 괄호 안 내용(비어 있으면 "기타")을 넣고 uncertain_fields에 "payment_methods"를 넣으세요. 표시가 없으면 null.
          payment_amounts: 결제방식별 금액이 어디든(체크칸 옆, 금액 칸, 특이사항 "카드 31만 현금 6천" 등) 적혀 있으면 card·cash·transfer·other에 원 단위 정수로. 적혀 있지 않은 것은 null. 합계에서 나눠 계산하지 마세요.
        - amount.value: '합계 ₩' 칸의 금액을 원 단위 정수로. "310,000" → 310000, "31만" → 310000.
          락커임대·골프레슨·GDR 같은 개별 줄 금액은 쓰지 마세요.
          합계 칸이 비어 있으면 다른 줄을 더해서 만들지 말고 null로 두고 uncertain_fields에 "amount"를 넣으세요.
        - contract_date.value: 맨 아래 '202_년 _월 _일'을 YYYY-MM-DD로. 연도는 인쇄된 202 뒤에 손으로 쓴 한 자리를 붙입니다.
          등록기간의 날짜는 절대 쓰지 마세요. 연도 마지막 자리가 안 보이면 연도를 짐작하지 말고 인쇄된 "202"만 쓴 채
          그 자리를 빼서 적고(예: "202-12-28") uncertain_fields에 "contract_date"를 넣으세요. 연도는 앱이 스캔한 날짜로 정합니다.
          날짜가 비어 있으면 null.
        - notes: 오른쪽 큰 '특이사항' 칸에 손으로 쓴 내용 전체(줄바꿈 유지). 비어 있으면 null.

        [다른 양식일 때]
        - 위 양식이 아니면 라벨로 찾으세요: 이름/성명, 연락처/전화번호/휴대폰, 가입경로, 결제방식/결제수단,
          금액/회비/결제금액/합계(여러 개면 최종 합계), 특이사항/비고/메모, 맨 아래 서명란 근처 날짜(계약일).
        - 생년월일·주소는 어떤 양식이든 읽지 마세요.

        [체크 표시 판단 — 가입경로·결제방식]
        - 표시로 보는 것: ✓, V, v, O(동그라미), ●, ■, 체크칸 안을 칠하거나 X를 그림, 선택지 글자 위에 동그라미를 그림.
        - 인쇄된 빈 네모(□)·빈 동그라미(○) 같은 선택지 틀 자체는 표시가 아닙니다.
        - 표시가 없는 선택지는 절대 추측해서 넣지 마세요. 아무것도 표시되지 않았으면 빈 배열 [] 입니다.
        - 표시가 애매하면(번짐, 지운 흔적, 두 칸 사이) 확실한 것만 넣고 해당 항목 키를 uncertain_fields에 넣으세요.

        [공통]
        - 함께 주는 OCR 힌트 표(L번호 | x1,y1,x2,y2 (0-1000) | 텍스트)는 기기에서 인식한 글자와 위치입니다.
          위치를 찾는 데만 참고하고, 손글씨는 OCR이 자주 틀리므로 값은 반드시 이미지를 직접 보고 판단하세요.
        - line_ids: 항목마다 그 값이 적힌 칸의 OCR 줄 id를 적으세요(예: ["L4"]). 손글씨가 표에 없으면 그 칸의 라벨 줄(예: "성명", "합계 ₩")을 쓰세요.
          표에 없는 id는 만들지 말고, 맞는 줄이 없으면 [] 입니다. 값을 판단하는 데는 쓰지 않는 위치 정보예요.
        - 읽을 수 없거나 비어 있는 값은 null(배열은 [])로 두세요. 절대 지어내거나 다른 칸의 값을 옮겨 오지 마세요.
        - 손글씨는 맞춤법을 고치지 말고 적힌 대로 옮기되, 명백한 인식 오류(숫자 0과 영문 O 등)는 이미지를 보고 바로잡으세요.
        - uncertain_fields: 사람이 확인해야 하는 항목 키 목록 (${ContractField.entries.joinToString(", ") { it.key }}).
        - is_membership_contract: 회원 가입 계약서·입회신청서로 보이면 true, 전혀 다른 서류(영수증 등)면 false.
    """.trimIndent()

    /** Task text; [today] is the scan date the app uses to settle a missing year digit. */
    fun task(today: LocalDate = LocalDate.now()): String =
        "첨부한 입회신청서(회원 가입 계약서) 스캔 이미지를 위 규칙대로 읽고 스키마에 맞는 JSON으로만 답하세요. 오늘(스캔한 날) 날짜: $today."
}
