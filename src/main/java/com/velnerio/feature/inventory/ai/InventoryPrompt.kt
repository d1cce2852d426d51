/*
 * Builds the extraction request for one inventory-intake photo. The photo is either a paper
 * delivery document or a phone picture of a spreadsheet on a monitor. The request joins three
 * parts: a fixed Korean instruction text, a per-scan task message, and a JSON schema for the
 * reply. request() is the entry point: it takes the caller's image file, OCR hint lines and
 * optional provider, adds instructions, task(scanDate) and the lazily built schema, and tags the
 * result as AiFeature.INVENTORY_SCAN with a 24,000 output-token cap. The instruction text, task
 * text and schema all name the same fields, so renaming a field in one needs the same change in
 * the other two.
 */
package com.velnerio.feature.inventory.ai

import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.ai.JsonSchemas
import com.velnerio.core.ai.OcrHintLine
import com.velnerio.feature.inventory.model.InventoryCategory
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/**
 * 재고 입고 자료 추출 요청(지침, 작업 안내, 응답 스키마) 구성.
 *
 * 입력 이미지는 둘 중 하나: **종이 서류**(거래명세서·영수증·납품서 등) 한 장, 또는 **컴퓨터 모니터의 엑셀
 * (스프레드시트) 화면**을 휴대폰 카메라로 찍은 사진. 결과는 날짜(기록)별로 나눈다 — 종이는 보통 기록
 * 1개, 엑셀은 날짜마다 기록 1개.
 *
 * 품목마다 카테고리(도도커피 / 헤이밥 / 술 / 기타) 하나를 붙이게 한다.
 * 날짜 값은 YYYY-MM-DD(연도 없으면 스캔 연도).
 */
object InventoryPrompt {

    /**
     * Passed unchanged as schemaName in every request built here, together with the schema object
     * below.
     */
    const val SCHEMA_NAME = "inventory_records"

    /** 응답 토큰 상한. */
    const val MAX_OUTPUT_TOKENS = 24_000

    /** document_type 값. */
    const val TYPE_PAPER = "paper"
    /**
     * These values match the document_type enum, which the schema writes out as a literal list
     * rather than from these constants, so changing one here also means changing the schema and
     * section [0] of the instructions.
     */
    const val TYPE_SCREEN = "screen"
    /**
     * Covers images that are neither paper nor screen; the instructions pair an unusable or
     * non-intake image with an empty records list and a reason in notes.
     */
    const val TYPE_OTHER = "other"

    /** 장부에 관리하는 카테고리 라벨. */
    val categoryValues = InventoryCategory.entries.map { it.label }

    /**
     * Sent unchanged with every request; only the task text, image and OCR lines differ per scan.
     * trimIndent strips the shared leading indentation so the model gets flush-left text. The four
     * category names are typed literally here and in task(), while the schema's category enum
     * comes from InventoryCategory labels; if a label changes without these texts changing, the
     * model is taught one set of names but allowed only another. Coordinates are per-mille of
     * image width and height with the origin at top left, the scale the schema's box descriptions
     * also use.
     */
    val instructions: String = """
        당신은 골프용품점·골프 연습장 사장님의 입고 자료를 읽어 재고 입고 기록으로 정리하는 꼼꼼한 경리 담당자예요.
        입력은 이미지 한 장과, 휴대폰 OCR이 찾은 글자 줄 목록이에요. OCR 줄 형식: L번호 | x1,y1,x2,y2 (0-1000) | 글자.
        OCR 글자는 틀릴 수 있어요. 값은 반드시 이미지를 보고 판단하고, OCR 목록은 위치를 알려 줄 때만 참고하세요.

        [0] 이미지 종류와 기록(records) 나누기
        이미지는 둘 중 하나예요. document_type에 적으세요.
        - "paper": 종이 서류 한 장(거래명세서, 영수증, 납품서, 세금계산서 사본 등). 보통 날짜가 하나라서 records에 기록 1개를 넣어요.
        - "screen": 컴퓨터 모니터에 띄운 엑셀(스프레드시트) 화면을 휴대폰 카메라로 찍은 사진. 여러 날짜의 줄이 있고
          줄마다 날짜, 금액, 재고(품목) 내용이 있어요. 날짜마다 기록 1개씩, 화면에 보이는 순서대로 records에 넣으세요.
        - 둘 다 아니면 "other".
        - 같은 날짜의 줄이 여러 개면(날짜 칸이 병합됐거나 반복되면) 하나의 기록으로 묶고, 그 날의 품목을 모두 넣으세요.
          그 날의 합계 칸이 있으면 그 값을, 없으면 그 날 줄들의 금액을 더한 값을 total_amount로 쓰세요.
        - 시트 맨 아래의 전체 합계·소계·누계 줄, 머리글 줄, 빈 줄은 기록이 아니에요.
        - 화면 사진에서는 엑셀 프로그램 자체의 글자(메뉴·리본, 수식 입력줄, 시트 탭, 열 이름 A·B·C, 행 번호 1·2·3, 창 제목,
          작업 표시줄, 바탕화면 아이콘)는 읽지 말고 셀 안의 값만 읽으세요.
        - 화면 사진은 물결무늬(모아레), 빛 반사, 비스듬한 각도, 작은 글씨, 흐림이 흔해요. 줄을 헷갈리지 않게 같은 높이의
          칸끼리 짚어 읽고, 가려지거나 잘려서 읽을 수 없는 칸은 추측하지 말고 null로 두세요.
          화면 밖으로 잘린 줄은 날짜가 보이면 넣되, 잘렸다는 사실을 notes에 적으세요.
        - 기록을 하나도 찾지 못하면 records를 빈 목록 []으로 두고 notes에 이유를 적으세요.

        [1] 날짜 (records[].date)
        - 종이 서류: 거래가 일어난 날짜 하나를 고르세요. 우선순위: 거래일자·작성일자·일자 > 납품일 > 발행일·판매일.
          영수증은 판매(결제) 일시의 날짜를 쓰세요.
        - 엑셀 화면: 그 줄의 날짜 칸이에요.
        - 사업자 등록일, 유효기간, 출력 시각, 다음 방문일, 제조일·유통기한 같은 다른 날짜는 고르지 마세요.
        - value 형식은 YYYY-MM-DD예요. 2자리 연도(예: 26.11.10)는 2000년대(2026)로 읽으세요.
          연도가 안 적혀 있으면(예: 11/10, 11월 10일) 작업 안내에 있는 스캔한 날의 연도를 쓰세요.
        - raw_text에는 적힌 모양 그대로 옮겨 적으세요 (예: "2026. 11. 10.", "11/3").

        [2] 금액 (records[].total_amount)
        - 그 날짜(그 기록)에 실제로 내야 하는(청구된) 최종 금액 하나예요. 부가세가 포함된 최종 합계를 고르세요.
        - 종이 서류는 이런 이름 옆의 금액을 우선해요: 합계금액, 총 합계, 합계, 총액, 청구금액, 결제금액, 받을 금액, 판매합계, 일금.
        - 공급가액과 세액이 따로 있고 합계도 있으면 반드시 합계를 고르세요. 공급가액만 단독으로 고르면 안 돼요.
          합계가 없고 공급가액과 세액만 있으면 둘을 더한 값을 쓰세요. 공급가액만 있으면 그 값을 쓰세요.
        - 전잔액, 미수금, 누계, 입금액, 받은 돈, 거스름돈, 포인트, 할인 전 금액, 단가는 금액이 아니에요.
          전잔액이 더해진 총 청구액과 이번 거래 합계가 따로 있으면 이번 거래 합계를 고르세요.
        - 엑셀 화면은 그 줄의 금액(합계) 칸이에요.
        - value는 원 단위 정수예요. 쉼표, 원, ₩ 기호는 빼세요. "일금 일십일만원정" 같은 한글 금액도 숫자(110000)로 바꾸세요.
        - 손글씨나 작은 화면 글씨의 숫자는 자릿수(0의 개수)를 특히 꼼꼼히 확인하세요.

        [3] 품목 (records[].items)
        - 품목 줄(엑셀은 그 날의 재고 내용 칸)마다 하나씩, 적힌 순서대로 적으세요. 같은 품목이 여러 줄이면 합치지 말고 줄마다 따로 적으세요.
          엑셀 칸 하나에 "원두 2kg 1봉, 떡볶이 1인분 3개"처럼 여러 품목이 쓰여 있으면 품목마다 나눠 적으세요.
        - name: 품명 칸에 적힌 품목 이름을 그대로 짧게 (예: "떡볶이", "고르곤졸라피자", "골프공 PRO V1").
          규격·모델명이 품명 칸에 함께 적혀 있으면 포함해도 좋아요. 품목 코드 번호만 있는 칸은 이름에 넣지 마세요.
          앱이 품목을 쉼표로 나누니 name 안에는 쉼표(,)를 쓰지 말고 띄어쓰기로 이어 적으세요 (예: "물티슈 100매 캡형").
        - quantity: 수량 칸의 숫자예요 (소수 가능). 단가·금액·공급가액·세액 숫자를 수량으로 착각하지 마세요.
          수량이 비어 있거나 읽을 수 없으면 null로 두세요.
        - unit: 수량 옆이나 단위 칸에 적힌 단위예요 (예: 개, 박스, 봉, 팩, 병, 세트, kg, 타). EA·ea는 "개"로 적으세요.
          unit에는 숫자 없이 단위 글자만 적으세요. 숫자가 들어간 규격(예: 20kg, 24입, 500ml, 1인분)은 unit이 아니라 name에 넣으세요
          (예: name "쌀 20kg", quantity 3, unit "포" / name "떡볶이 1인분", quantity 3, unit "개").
          단위가 안 적혀 있으면 null로 두세요 (앱이 "개"로 처리해요).
        - amount: 그 품목 줄의 금액(공급가액·금액 칸, 부가세 포함 여부는 적힌 그대로)이에요. 원 단위 정수.
          품목별 금액이 따로 적혀 있지 않으면 null로 두세요. 단가를 amount로 쓰지 마세요.
        - category: 아래 [카테고리] 규칙대로 품목마다 하나를 고르세요.
        - 품목이 아닌 줄은 모두 빼세요: 표 머리글(품명·규격·수량·단가·금액), 소계·합계·부가세·공급가액 줄,
          배송비·택배비·할인·반올림 줄, "이하 여백", 사업자등록번호, 상호·대표자·주소·전화번호·팩스, 계좌번호,
          인사말, 도장·서명, 빈 줄.

        [카테고리] 사장님 가게는 재고 장부를 넷으로 따로 관리해요. 품목마다 정확히 하나를 고르세요.
        - "도도커피": 커피만. 원두, 커피(드립백·캡슐·콜드브루·인스턴트 커피), 커피 음료, 커피에 넣는 시럽·소스(바닐라시럽, 카라멜소스 등).
        - "헤이밥": 식품. 음식·식재료·분식·냉동식품·과자·라면·밥·소스·양념, 그리고 커피와 술이 아닌 음료(생수, 탄산음료, 이온음료, 주스, 우유).
        - "술": 술과 맥주. 맥주(카스, 테라 등), 소주, 막걸리, 와인, 위스키, 하이볼 등 알코올이 든 음료. 무알코올 맥주도 "술"이에요.
        - "기타": 위 셋이 아닌 모든 것. 골프용품(골프공, 장갑, 티, 그립), 컵·빨대·냅킨 같은 소모품, 세제·청소용품, 비품 등.
          어느 카테고리인지 정말 애매하면 "기타"로 두세요. 어떤 품목도 빼먹지 마세요.
        - category_totals: 이미지에 카테고리별 금액(예: "커피 45,000", "주류 합계 32,000")이 따로 적혀 있을 때만
          {category, amount}로 적으세요. 없으면 빈 목록 []이에요. 직접 계산해서 만들지 마세요.

        [4] 위치 (line_ids, box)
        - line_ids: 그 값이 들어 있는 OCR 줄 id 목록이에요 (예: ["L4"]). 라벨과 값이 같은 줄이면 그 줄을 쓰세요.
          맞는 줄이 없으면 빈 목록 []으로 두세요. 목록에 없는 id를 만들어 내지 마세요.
        - box: 이미지에서 그 값이 보이는 영역 {x1,y1,x2,y2}이에요. 이미지 너비·높이 기준 0~1000 퍼밀, 왼쪽 위가 (0,0)이에요.
          라벨(예: "합계")과 값을 함께 감싸도 좋아요. 보이지 않으면 null로 두세요.
        - items_box: 그 기록의 품목 영역(종이는 첫 품목 줄부터 마지막 품목 줄까지 품명~수량 칸, 엑셀은 그 날짜 줄 전체)을 감싸는 영역이에요.
        - items[].line_ids: 그 품목이 있는 OCR 줄 id예요.

        [5] 기타
        - supplier: 공급자(물건을 판 쪽)의 상호예요. 공급받는자(사장님 가게) 이름과 헷갈리지 마세요. 모르거나 엑셀 화면이면 null.
        - notes: 흐리거나 잘리거나 손글씨·반사 때문에 확신하기 어려웠던 부분이 있으면 사장님께 드리는 한두 문장(해요체)으로 적으세요.
          예: "11월 5일 줄의 금액이 빛 반사로 흐려서 확인이 필요해요." 문제가 없으면 null.

        [원칙]
        - 확실하지 않은 값은 추측하지 말고 null로 두세요. 틀린 값이 빈 값보다 더 나빠요.
        - 이미지에 없는 날짜·품목·숫자를 만들어 내지 마세요.
        - 입고 자료가 아니거나 전혀 읽을 수 없는 이미지라면 records는 []로 두고 notes에 이유를 적으세요.
        - 스키마에 맞는 JSON만 출력하세요.
    """.trimIndent()

    /** 재고 기록 추출용. 이미지·OCR 힌트는 요청마다 따로 붙는다. */
    fun request(
        imageFile: File,
        ocrLines: List<OcrHintLine>,
        scanDate: LocalDate,
        provider: AiProvider?,
    ): ExtractionRequest = ExtractionRequest(
        imageFile = imageFile,
        instructions = instructions,
        task = task(scanDate),
        schemaName = SCHEMA_NAME,
        jsonSchema = schema,
        ocrLines = ocrLines,
        provider = provider,
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        feature = AiFeature.INVENTORY_SCAN,
    )

    /**
     * LocalDate interpolates in ISO form (year-month-day), which is the format the instructions
     * ask dates to be written in. The model gets a rule for dates with no year. Example: a scan in
     * March and a document reading "11/10" first gives November of the scan year. That date is
     * after the scan, so the model is told to use the previous year instead. The scan date only
     * affects dates whose year is missing.
     */
    fun task(scanDate: LocalDate) = """
        첨부한 이미지를 읽고 재고 입고 기록 목록을 JSON으로 만들어 주세요.
        - 스캔한 날: $scanDate
          연도가 없을 때만 이 연도를 쓰세요. 그렇게 만든 날짜가 스캔한 날보다 미래라면 작년 날짜예요.
        - 종이 서류(거래명세서·영수증·납품서)면 기록 1개, 엑셀 화면을 찍은 사진이면 날짜마다 기록 1개예요.
        - 기록마다 날짜, 금액, 품목(이름·수량·단위·금액·카테고리)을 읽고 각각의 위치(line_ids, box)와 품목 영역(items_box)도 알려 주세요.
        - 품목 카테고리는 도도커피(커피) / 헤이밥(식품) / 술(술·맥주) / 기타 중 하나예요.
        - 아래 OCR 줄 목록은 위치 힌트예요. 글자는 이미지를 기준으로 판단하세요.
    """.trimIndent()

    /**
     * Built once on first read, normally through request(), and then reused. Kotlin's default lazy
     * is synchronized, so concurrent first calls still build a single instance.
     */
    val schema: JsonObject by lazy {
        // Describes one record, meaning one date's intake. date and total_amount each carry a
        // nullable value, the raw text as written, the OCR line ids and a box, so the model can
        // return a location without committing to an uncertain value. Inside items, name is the
        // only text field not declared nullable. category is limited to the InventoryCategory
        // labels. category_totals entries require an amount, matching the instruction to list only
        // totals actually printed on the image.
        val record = JsonSchemas.obj(
            "date" to JsonSchemas.obj(
                "value" to JsonSchemas.string("날짜 YYYY-MM-DD. 확실하지 않으면 null.", nullable = true),
                "raw_text" to JsonSchemas.string("적힌 날짜 글자 그대로. 없으면 null.", nullable = true),
                "line_ids" to JsonSchemas.lineIds(),
                "box" to JsonSchemas.box(),
                description = "이 기록의 날짜",
            ),
            "total_amount" to JsonSchemas.obj(
                "value" to JsonSchemas.integer("최종 합계 금액(원, 정수). 확실하지 않으면 null.", nullable = true),
                "raw_text" to JsonSchemas.string("적힌 금액 글자 그대로. 없으면 null.", nullable = true),
                "label" to JsonSchemas.string(
                    "금액 옆에 적힌 이름(예: 합계, 총액, 금액). 없으면 null.",
                    nullable = true,
                ),
                "line_ids" to JsonSchemas.lineIds(),
                "box" to JsonSchemas.box(),
                description = "이 날짜(기록)의 최종 금액",
            ),
            "items" to JsonSchemas.array(
                JsonSchemas.obj(
                    "name" to JsonSchemas.string("품목 이름 (규격 포함 가능, 쉼표 없이)"),
                    "quantity" to JsonSchemas.number("수량. 읽을 수 없으면 null.", nullable = true),
                    "unit" to JsonSchemas.string(
                        "단위(개, 박스, kg 등). 적혀 있지 않으면 null.",
                        nullable = true,
                    ),
                    "amount" to JsonSchemas.integer(
                        "그 품목 줄의 금액(원, 정수). 적혀 있지 않으면 null.",
                        nullable = true,
                    ),
                    "category" to JsonSchemas.enumOf(
                        categoryValues,
                        "카테고리: 도도커피(커피) / 헤이밥(식품) / 술(술·맥주) / 기타",
                    ),
                    "line_ids" to JsonSchemas.lineIds(),
                ),
                "이 기록의 품목 목록 (적힌 순서대로)",
            ),
            "category_totals" to JsonSchemas.array(
                JsonSchemas.obj(
                    "category" to JsonSchemas.enumOf(categoryValues),
                    "amount" to JsonSchemas.integer("그 카테고리에 적힌 금액(원, 정수)"),
                ),
                "이미지에 카테고리별 금액이 따로 적혀 있을 때만. 없으면 []",
            ),
            "items_box" to JsonSchemas.box(
                "이 기록의 품목 영역 {x1,y1,x2,y2} (0-1000 퍼밀). 보이지 않으면 null.",
            ),
            description = "날짜 하나의 입고 기록",
        )
        // The root object holds document_type, the records array of the shape above, and the
        // nullable supplier and notes fields. An empty records array is the expected answer for
        // screens with no rows or unreadable images, so code reading the reply has to handle zero
        // records.
        JsonSchemas.obj(
            "document_type" to JsonSchemas.enumOf(
                listOf("paper", "screen", "other"),
                "paper = 종이 서류, screen = 모니터의 엑셀 화면을 찍은 사진, other = 그 밖의 이미지",
            ),
            "records" to JsonSchemas.array(
                record,
                "날짜별 입고 기록 (종이 서류는 보통 1개, 엑셀 화면은 날짜마다 1개)",
            ),
            "supplier" to JsonSchemas.string(
                "공급자(판매처) 상호. 모르면 null.",
                nullable = true,
            ),
            "notes" to JsonSchemas.string(
                "확인이 필요한 부분에 대한 한두 문장 메모(해요체). 없으면 null.",
                nullable = true,
            ),
        )
    }
}
