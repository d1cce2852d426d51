package com.velnerio.core.ui.ids

/**
 * 멱등 재시도용 clientId 관리.
 *
 * 규약:
 *  - [idFor]: 같은 [draft] 면 **같은 id** 를 돌려준다 → 실패 후 재시도면 같은 id 로 멱등 재전송된다.
 *    [draft](텍스트·사진 id 목록 등 시그니처) 가 바뀌면(실제 수정) 새 id 를 발급한다. **동시 호출 안전**.
 *  - [done]: 호출자가 "내가 발급한 id([savedId]) 가 쓰였다" 를 알려 주면 초기화 → **성공 후 다음 건**은
 *    새 id. 그 사이 다른 호출이 새로 발급한 **남의 id** 를 지우면 재시도 멱등성이 깨지므로, 매칭되지
 *    않으면 **아무것도 지우지 않는다**. [savedId] 없이는 무조건 초기화한다.
 *
 * [newId] 는 새 id 를 만드는 방법.
 */
class RetryIds(private val newId: () -> String) {
    private var draft: Any? = null
    private var id: String? = null

    @Synchronized
    fun idFor(draft: Any): String {
        // Compared with equals, so a rebuilt draft with equal content keeps the id; a data class
        // or list signature therefore retries with the same id.
        if (id == null || draft != this.draft) {
            this.draft = draft
            id = newId()
        }
        // Cannot be null here: the branch above assigns it whenever it was null.
        return id!!
    }

    @Synchronized
    fun done(savedId: String? = null) {
        if (savedId != null && savedId != id) return // 남의 id — 지우지 않는다(재시도 멱등성 보호)
        draft = null
        id = null
    }
}
