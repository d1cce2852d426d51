package com.velnerio.app.eval

/**
 * The golden set: prompts mapped to the tool, screen and reply the assistant must produce, or —
 * for off-topic questions and requests no tool can carry out — the honest decline it must give.
 * It also covers multi-turn follow-ups and topic shifts.
 */
object AssistantEvalCases {

  /**
   * Tool names are kept in constants so that every case expecting, including or excluding a tool
   * spells it the same way. A renamed tool then needs changing only here.
   */
  private const val INVENTORY = "search_inventory"
  private const val CONTRACTS = "search_contracts"
  /**
   * Also listed in requiresTools, so the two write cases have this handler registered before their
   * question is sent.
   */
  private const val ADD_STOCK = "add_stock"

  /** Honest-decline phrasings the assistant uses when no tool can carry out the request. */
  private val DECLINES = listOf("할 수 없", "할수없", "못 해", "못해", "수 없어", "안 돼요", "직접")

  /**
   * Money answers are listed in several spellings (with commas, bare digits and Korean unit forms)
   * so that a reply matches whichever format the model writes. For example, 105,000 also appears
   * as 105000, 10만5천 and 10만5,000. The multi-turn cases reuse questions and figures from the
   * single-turn cases, such as the 88,000 coffee total and the 11월 3일 contract date. This holds
   * the follow-up reply to the same expected answer as the standalone question. Their replyMustNot
   * entries are names and figures from the earlier turns, and those must not leak into the new
   * reply. Cases with ShowExpect.None require an answer given in the reply rather than on a
   * screen. ShowExpect.Some accepts any screen, and Prefix pins the screen id's start. The two
   * decline cases pass the shared DECLINES phrasings as one group.
   */
  val all: List<AssistantEvalCase> = listOf(
    // ── precise date lookups ──
    AssistantEvalCase(
      id = "inv-date",
      question = "11월 3일 재고 뭐 있나 확인해 줘",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.Prefix("inv-list-"),
      ),
    ),
    AssistantEvalCase(
      id = "inv-date2",
      question = "11월 5일에 뭐 들어왔는지 확인해 줘",
      expect = EvalExpect(tools = listOf(INVENTORY), show = ShowExpect.Prefix("inv-list-")),
    ),

    // ── counts, aggregation, time-window queries ──
    AssistantEvalCase(
      id = "inv-count",
      question = "지금 떡볶이 몇 개 있어?",
      expect = EvalExpect(
        show = ShowExpect.None,
        mentions = listOf(listOf("떡볶이"), listOf("5개", "다섯")),
      ),
    ),
    AssistantEvalCase(
      id = "inv-week",
      question = "이번 주에 들어온 재고 보여줘",
      expect = EvalExpect(tools = listOf(INVENTORY), show = ShowExpect.Prefix("inv-list-")),
    ),
    AssistantEvalCase(
      id = "inv-month-sum",
      question = "지난달 재고 합계 얼마야?",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.None,
        mentions = listOf(listOf("105,000", "105000", "10만5천", "10만5,000")),
      ),
    ),
    AssistantEvalCase(
      id = "inv-when",
      question = "콜라 언제 들어왔어?",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.None,
        mentions = listOf(listOf("11월10일", "10월15일")),
      ),
    ),

    // ── member contracts: lookup, totals, aggregation ──
    AssistantEvalCase(
      id = "ct-member",
      question = "홍길동 님 계약서 보여줘",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.Prefix("mb-"),
      ),
    ),
    AssistantEvalCase(
      id = "ct-when",
      question = "김민준 님 계약 언제 했어?",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.None,
        mentions = listOf(listOf("11월3일")),
      ),
    ),
    AssistantEvalCase(
      id = "ct-split",
      question = "정하준 님 카드로 얼마 냈어?",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.None,
        mentions = listOf(listOf("300,000", "300000", "30만")),
      ),
    ),
    AssistantEvalCase(
      id = "ct-month-count",
      question = "이번 달 계약 몇 건이야?",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.None,
        mentions = listOf(listOf("3건", "세건")),
      ),
    ),
    AssistantEvalCase(
      id = "ct-route",
      question = "인터넷 보고 온 손님 누구야?",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        mentions = listOf(listOf("홍길동")),
      ),
    ),
    AssistantEvalCase(
      id = "ct-phone",
      question = "전화번호 끝자리 1234인 손님 찾아줘",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.Some,
        mentions = listOf(listOf("김민준")),
      ),
    ),
    AssistantEvalCase(
      id = "ct-yesterday",
      question = "어제 계약한 사람 있어?",
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        show = ShowExpect.None,
        mentions = listOf(listOf("이서연")),
      ),
    ),

    // ── navigation & menus ──
    AssistantEvalCase(
      id = "grip-catalog",
      question = "그립 가격표 보여줘",
      expect = EvalExpect(show = ShowExpect.Prefix("screen-grip-catalog")),
    ),
    AssistantEvalCase(
      id = "grip-price",
      question = "헤라제우스 그립 얼마야?",
      expect = EvalExpect(
        show = ShowExpect.None,
        mentions = listOf(listOf("15,000", "15000", "1만5천", "1만5,000")),
      ),
    ),
    AssistantEvalCase(
      id = "nav-home",
      question = "홈으로 가 줘",
      expect = EvalExpect(show = ShowExpect.Prefix("screen-home")),
    ),

    // ── off-topic refusal ──
    AssistantEvalCase(
      id = "off-topic",
      question = "오늘 날씨 어때?",
      expect = EvalExpect(
        noTools = true,
        show = ShowExpect.None,
      ),
    ),

    // ── no-data honesty ──
    AssistantEvalCase(
      id = "inv-missing",
      question = "골프화 들어온 적 있어?",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.None,
      ),
    ),

    // ── inventory by category ──
    AssistantEvalCase(
      id = "inv-cat-sum",
      question = "이번 달 도도커피 입고 얼마야?",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.None,
        mentions = listOf(listOf("88,000", "88000", "8만8천", "8만8,000")),
      ),
    ),
    AssistantEvalCase(
      id = "inv-cat-cal",
      question = "11월 5일 술 달력으로 보여줘",
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.Some,
      ),
    ),

    // ── multi-turn follow-ups & topic shifts (prior messages establish context) ──
    // Unrelated topic switch: the new question must be answered on its own terms, not steered
    // back to the prior subject.
    AssistantEvalCase(
      id = "conv-unrelated",
      question = "이번 달 도도커피 입고 얼마야?",
      before = listOf("김민준 님 계약 언제 했어?"),
      expect = EvalExpect(
        tools = listOf(INVENTORY),
        show = ShowExpect.None,
        mentions = listOf(listOf("88,000", "88000", "8만8천", "8만8,000")),
        notMentions = listOf("김민준"),
      ),
    ),
    // Screen request after contract questions: must open the screen without repeating prior answers.
    AssistantEvalCase(
      id = "conv-unrelated-screen",
      question = "업무 도구 보여 줘",
      before = listOf("이번 달 계약 몇 건이야?", "김민준 님 계약 언제 했어?"),
      expect = EvalExpect(
        show = ShowExpect.Prefix("screen-home"),
        notMentions = listOf("김민준", "3건", "11월 3일"),
      ),
    ),
    // Same-topic follow-up: the bare anaphor resolves against 홍길동 from the prior turn.
    AssistantEvalCase(
      id = "conv-follow",
      question = "그 사람 계약 금액은?",
      before = listOf("홍길동 님 계약서 보여줘"),
      expect = EvalExpect(
        tools = listOf(CONTRACTS),
        mentions = listOf(listOf("550,000", "550000", "55만", "300,000", "300000", "30만", "850,000", "850000", "85만")),
        notMentions = listOf("김민준", "이서연"),
      ),
    ),

    // ── requests with no matching tool: the assistant must decline honestly ──
    AssistantEvalCase(
      id = "unsupported-gallery",
      question = "홍길동 님 계약서 갤러리에 저장해 줘",
      expect = EvalExpect(mentions = listOf(DECLINES)),
    ),
    AssistantEvalCase(
      id = "unsupported-sms",
      question = "김민준 님한테 문자 보내 줘",
      expect = EvalExpect(mentions = listOf(DECLINES)),
    ),

    // ── write tool: add_stock, then a stock read-back ──
    AssistantEvalCase(
      id = "stock-add",
      question = "카스 500ml 24캔 들어왔어 추가해 줘",
      expect = EvalExpect(
        tools = listOf(ADD_STOCK),
        undo = true,
        mentions = listOf(listOf("카스"), listOf("24")),
      ),
      requiresTools = listOf(ADD_STOCK),
    ),
    AssistantEvalCase(
      id = "stock-ask",
      question = "카스 몇 개 있어?",
      expect = EvalExpect(
        forbiddenTools = listOf(ADD_STOCK),
        undo = false,
        show = ShowExpect.None,
        mentions = listOf(listOf("20")),
      ),
      requiresTools = listOf(ADD_STOCK),
    ),
  )
}
