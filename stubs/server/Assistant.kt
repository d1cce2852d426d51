// Part of the shop server stand-in (see ShopServer.kt): the assistant's turn loop (/ai/assistant,
// /continue, /cancel, /undo, /confirm). The model (the LLM API behind Ai.message) gets the server's own
// search tools, which run here on the shop's data, the client's screen tools, whose calls go back to
// the app as client actions, a write tool whose result can be undone, a delete tool that waits for the
// user's confirm (/confirm then does it), and "respond" for the answer.
package stubs.server

internal object Assistant {
    private val db get() = ShopServer.db
    private const val TURN_TTL = 10 * 60_000L
    private const val MAX_ROUNDS = 8

    private fun schema(vararg props: Pair<String, String>, required: List<String> = props.map { it.first }) = obj(
        "type" to "object", "properties" to props.associate { (k, t) -> k to obj("type" to t) }, "required" to required,
    )

    private val serverTools = listOf(
        obj("name" to "search_members", "description" to "회원을 이름이나 전화번호로 찾아요.", "input_schema" to schema("query" to "string")),
        obj("name" to "search_contracts", "description" to "계약서를 회원 이름으로 찾아요.", "input_schema" to schema("name" to "string")),
        obj("name" to "search_inventory", "description" to "입고 기록을 날짜(YYYY-MM-DD)나 품목 이름으로 찾아요.", "input_schema" to schema("query" to "string")),
        obj("name" to "add_member", "description" to "[저장 도구] 회원을 새로 등록해요.", "input_schema" to schema("name" to "string", "phone" to "string", required = listOf("name"))),
        obj("name" to "delete_contract", "description" to "[확인 도구] 회원 이름으로 계약서를 휴지통으로 옮겨요. 사용자가 확인해야 지워져요.", "input_schema" to schema("name" to "string")),
    )
    private val screenTools = listOf(
        obj("name" to "open_screen", "description" to "화면을 열어요.", "input_schema" to schema("screen" to "string")),
        obj("name" to "screen_read", "description" to "지금 화면의 요소를 읽어요.", "input_schema" to schema()),
        obj("name" to "screen_tap", "description" to "요소를 눌러요.", "input_schema" to schema("id" to "string")),
        obj("name" to "screen_scroll", "description" to "화면을 스크롤해요.", "input_schema" to schema("direction" to "string")),
        obj("name" to "screen_scroll_to", "description" to "글자가 보이게 스크롤해요.", "input_schema" to schema("text" to "string")),
        obj("name" to "screen_type", "description" to "입력칸에 글자를 써요.", "input_schema" to schema("id" to "string", "text" to "string")),
        obj("name" to "screen_back", "description" to "뒤로 가요.", "input_schema" to schema()),
    )
    private val respond = obj(
        "name" to "respond", "description" to "마지막에 한 번 부르는 최종 답이에요.",
        "input_schema" to obj("type" to "object", "properties" to obj("answer" to obj("type" to "string"), "show" to obj("type" to listOf("string", "null")),
            "cards" to obj("type" to "array", "items" to obj("type" to "string"))), "required" to listOf("answer")),
    )

    fun register() {
        fun r(spec: String, public: Boolean = false, handler: (Req) -> Any?) = ShopServer.route(spec, public, handler)
        r("POST /ai/assistant") { q ->
            Ai.gateAssistant(q.user)
            val b = q.body
            val turnId = b.s("turnId") ?: throw bad("turnId가 없어요.")
            db.turns[turnId]?.let { if (it["userId"] == q.user["id"]) return@r it["last"] }
            val client = b.o("client")
            val tools = serverTools + (if (client?.b("screenTools") == true) screenTools else emptyList()) + respond
            val messages = ArrayList<Any?>()
            b.list("previous").filterIsInstance<Map<String, Any?>>().forEach { p ->
                messages += obj("role" to "user", "content" to p.s("q").orEmpty())
                messages += obj("role" to "assistant", "content" to p.s("a").orEmpty())
            }
            messages += obj("role" to "user", "content" to b.s("question").orEmpty())
            val system = "너는 골프 매장 앱의 도우미야. 모드: ${b.s("mode")}. 화면: ${b.o("screen")?.s("name") ?: "없음"}. " +
                "열 수 있는 화면: ${client?.list("screens")?.joinToString(", ").orEmpty()}. 기록은 도구로 찾고, 마지막에 respond를 불러 답해."
            val turn = obj("id" to turnId, "userId" to q.user["id"], "messages" to messages, "tools" to tools, "system" to system, "step" to 0L,
                "expiresAt" to now() + TURN_TTL, "saved" to null)
            db.turns[turnId] = turn
            run(q.user, turn, emptyMap())
        }
        r("POST /ai/assistant/continue") { q ->
            val turn = db.turns[q.body.s("turnId")]?.takeIf { it["userId"] == q.user["id"] }
                ?: throw Fail(404, "not_found", "대화가 끝났어요. 다시 물어봐 주세요.", "turn_expired")
            if (turn.l("expiresAt")!! < now()) { db.turns.remove(turn["id"]); throw Fail(409, "conflict", "대화가 끝났어요. 다시 물어봐 주세요.", "turn_expired") }
            val step = q.body.l("step")
            if (step == turn.l("step")!! - 1) return@r turn["last"]
            if (step != turn.l("step") || turn["pending"] == null) throw conflict("turn_out_of_step")
            val results = q.body.list("results").filterIsInstance<Map<String, Any?>>()
                .associate { it.s("callId") to obj("content" to it.s("content").orEmpty(), "isError" to (it.b("isError") == true)) }
            run(q.user, turn, results)
        }
        r("POST /ai/assistant/cancel") { q -> db.turns.remove(q.body.s("turnId")); obj() }
        r("POST /ai/assistant/undo") { q ->
            val u = db.undo.remove(q.body.s("token"))?.takeIf { it["userId"] == q.user["id"] && it.l("expiresAt")!! > now() }
                ?: return@r obj("undone" to false, "message" to "되돌릴 수 있는 시간이 지났어요.")
            val m = db.members.remove(u.s("memberId"))
            obj("undone" to (m != null), "message" to if (m != null) "${m["name"]} 님 등록을 되돌렸어요." else "이미 지워진 기록이에요.")
        }
        r("POST /ai/assistant/confirm") { q ->
            val pending = db.undo.remove(q.body.s("token"))?.takeIf { it["userId"] == q.user["id"] && it.l("expiresAt")!! > now() && it["contractId"] != null }
                ?: return@r obj("done" to false, "message" to "확인할 일이 없어요.")
            val c = db.contracts[pending.s("contractId")]?.takeIf { it["deleted"] != true }
                ?: return@r obj("done" to false, "message" to "이미 지워진 계약서예요.")
            Accounts.needUser(q.user, "contract.delete")
            c["deleted"] = true
            obj("done" to true, "message" to "${c["name"]} 님 계약서를 휴지통으로 옮겼어요.", "cards" to emptyList<Any>())
        }
    }

    /** Runs rounds until the model answers or asks the client to act. [clientResults] answer the pending client calls. */
    @Suppress("UNCHECKED_CAST")
    private fun run(u: Obj, turn: Obj, clientResults: Map<String?, Obj>): Obj {
        val messages = turn["messages"] as MutableList<Any?>
        /** Hands the pending calls' results to the model's next round. */
        fun flush(results: Map<String?, Obj>) = turn.remove("pending")?.let { pending ->
            messages += obj("role" to "user", "content" to (pending as List<Obj>).map { p ->
                val res = p.o("result") ?: results[p.s("id")] ?: obj("content" to "결과가 없어요.", "isError" to true)
                obj("type" to "tool_result", "tool_use_id" to p["id"], "content" to res["content"], "is_error" to res["isError"])
            })
        }
        flush(clientResults)
        // Rounds are counted over the whole turn, client rounds included.
        while ((turn.l("rounds") ?: 0L) < MAX_ROUNDS) {
            turn["rounds"] = (turn.l("rounds") ?: 0L) + 1
            val reply = Ai.message(u, obj("model" to Ai.model("assistant"), "max_tokens" to 4096, "system" to turn["system"], "tools" to turn["tools"], "messages" to messages))
            val content = reply.list("content").filterIsInstance<Obj>()
            messages += obj("role" to "assistant", "content" to content)
            val calls = content.filter { it["type"] == "tool_use" }
            val final = calls.lastOrNull { it["name"] == "respond" }
            if (calls.isEmpty() || calls.all { it["name"] == "respond" }) {
                val text = final?.o("input")?.s("answer") ?: content.filter { it["type"] == "text" }.joinToString(" ") { it.s("text").orEmpty() }.trim()
                return done(turn, obj("text" to text, "show" to final?.o("input")?.get("show"),
                    "cards" to final?.o("input")?.list("cards")?.map { obj("ref" to it.toString()) }.orEmpty(), "undo" to turn.o("saved")?.get("undo"),
                    "confirm" to turn["confirm"]))
            }
            val pending = calls.map { c ->
                val name = c.s("name")
                val result = when {
                    name == "respond" -> obj("content" to "도구 결과를 확인한 뒤 다시 respond를 호출하세요.", "isError" to true)
                    serverTools.any { it["name"] == name } -> runCatching { tool(u, turn, name!!, c.o("input") ?: obj()) }
                        .getOrElse { obj("content" to (it.message ?: "도구 실행 중 오류가 났어요."), "isError" to true) }
                    screenTools.any { it["name"] == name } -> null
                    else -> obj("content" to "알 수 없는 도구예요: $name", "isError" to true)
                }
                obj("id" to c["id"], "name" to name, "input" to c["input"], "result" to result)
            }
            turn["pending"] = pending
            val actions = pending.filter { it["result"] == null }
            if (actions.isNotEmpty()) {
                turn["step"] = turn.l("step")!! + 1
                return remember(turn, obj("turnId" to turn["id"], "status" to "client_actions", "step" to turn["step"], "expiresAt" to turn["expiresAt"],
                    "actions" to actions.map { obj("callId" to it["id"], "name" to it["name"], "input" to (it["input"] ?: obj())) },
                    "saved" to turn["saved"]))
            }
            flush(emptyMap())
        }
        return done(turn, obj("text" to "답을 정리하지 못했어요. 다시 물어봐 주세요."))
    }

    private fun done(turn: Obj, answer: Obj): Obj {
        turn["step"] = turn.l("step")!! + 1
        return remember(turn, obj("turnId" to turn["id"], "status" to "done", "step" to turn["step"], "expiresAt" to turn["expiresAt"], "answer" to answer))
    }

    private fun remember(turn: Obj, response: Obj): Obj { turn["last"] = response; return response }

    /** True when [text] holds any word of [query] (all of them match an empty query). */
    private fun hit(text: String?, query: String) = query.split(' ').filter { it.length >= 2 }.let { words -> words.isEmpty() || words.any { text.orEmpty().contains(it) } }

    /** The server's own tools, on the shop's data. */
    private fun tool(u: Obj, turn: Obj, name: String, input: Obj): Obj {
        val found: List<Map<String, Any?>> = when (name) {
            "search_members" -> {
                Accounts.needUser(u, "member.read")
                val q = input.s("query").orEmpty().trim()
                db.members.values.filter { hit(it.s("name"), q) || it.s("phone").orEmpty().endsWith(q.filter(Char::isDigit).ifEmpty { "-" }) }
                    .map { obj("ref" to "mb-${it["id"]}", "name" to it["name"], "phoneLast4" to it.s("phone")?.takeLast(4), "contracts" to Records.contractsOf(it.s("id")!!).size) }
            }
            "search_contracts" -> {
                Accounts.needUser(u, "contract.read")
                val n = input.s("name").orEmpty().trim()
                db.contracts.values.filter { it["deleted"] != true && hit(it.s("name"), n) }
                    .map { obj("ref" to "ct-${it["id"]}", "name" to it["name"], "contractDate" to it["contractDate"], "amount" to it["amount"]) }
            }
            "search_inventory" -> {
                Accounts.needUser(u, "inventory.read")
                val q = input.s("query").orEmpty().trim()
                db.records.values.filter { it["deleted"] != true && (hit(it.s("date"), q) || hit(it.s("itemsText"), q)) }
                    .map { obj("ref" to "in-${it["id"]}", "date" to it["date"], "category" to it["category"], "totalAmount" to it["totalAmount"], "items" to it["itemsText"]) }
            }
            "add_member" -> {
                Accounts.needUser(u, "member.write")
                val m = Roles.addMember(u, input.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw bad("이름이 없어요."), input.s("phone")?.filter(Char::isDigit)?.ifEmpty { null })
                val token = ShopServer.token()
                db.undo[token] = obj("userId" to u["id"], "memberId" to m["id"], "expiresAt" to now() + TURN_TTL)
                turn["saved"] = obj("text" to "${m["name"]} 님을 등록했어요.", "cards" to listOf(obj("ref" to "mb-${m["id"]}", "label" to m["name"])),
                    "undo" to obj("token" to token, "label" to "되돌리기", "expiresAt" to now() + TURN_TTL))
                listOf(obj("ref" to "mb-${m["id"]}", "name" to m["name"], "saved" to true))
            }
            "delete_contract" -> {
                Accounts.needUser(u, "contract.delete")
                val n = input.s("name").orEmpty().trim()
                val c = db.contracts.values.firstOrNull { it["deleted"] != true && n.isNotEmpty() && hit(it.s("name"), n) }
                    ?: return obj("content" to "그 이름의 계약서가 없어요.", "isError" to true)
                val token = ShopServer.token()
                db.undo[token] = obj("userId" to u["id"], "contractId" to c["id"], "expiresAt" to now() + TURN_TTL)
                turn["confirm"] = obj("token" to token, "title" to "${c["name"]} 님 계약서 삭제", "body" to "${c["contractDate"] ?: ""} 계약서를 휴지통으로 옮겨요.",
                    "confirmLabel" to "삭제", "expiresAt" to now() + TURN_TTL)
                listOf(obj("ref" to "ct-${c["id"]}", "name" to c["name"], "waitingForConfirm" to true))
            }
            else -> emptyList()
        }
        return obj("content" to json(obj("count" to found.size, "items" to found.take(20))).toString(), "isError" to false)
    }
}
