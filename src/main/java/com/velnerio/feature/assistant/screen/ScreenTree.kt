package com.velnerio.feature.assistant.screen

/**
 * 화면을 평탄화한 노드들. **트리가 아니라 목록**이다 — 부모 관계는 [ScreenNode.parentId]로 잇는다.
 */
data class ScreenTree(
    val nodes: List<ScreenNode>,
    /** 팝업이 화면에 있는지 여부. */
    val dialog: Boolean = false,
    /** 대상 창의 크기. */
    val width: Float = 0f,
    val height: Float = 0f,
) {
    /* id로 노드를 찾는 색인 — 처음 조회할 때 한 번 만든다. */
    private val byId: Map<Int, ScreenNode> by lazy { nodes.associateBy { it.id } }

    /**
     * Unknown ids give null. If several nodes share an id, the last one in the list wins.
     */
    fun node(id: Int): ScreenNode? = byId[id]

    /** [node]의 조상(부모→루트). [node] 자신은 들지 않는다. */
    fun ancestors(node: ScreenNode): Sequence<ScreenNode> =
        generateSequence(node.parentId?.let(this::node)) { parent -> parent.parentId?.let(this::node) }

    /** [node]의 가장 안쪽 세로 스크롤 가능한 조상. 없으면 null. */
    fun scrollContainerOf(node: ScreenNode): ScreenNode? = ancestors(node).firstOrNull { it.vScroll != null }
}
