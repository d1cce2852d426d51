package com.velnerio.feature.inventory.server

/**
 * 이미지 경로를 업로드 그룹으로 묶는다. 같은 경로의 인덱스는 한 그룹에 둔다.
 */
object OutboxGroups {
  const val MAX = 8

  /**
   * 이미지 경로들을 경로 단위로 묶고, 합쳐서 [MAX] 이하인 동안 앞 그룹에 이어 붙인다.
   * 빈 경로는 각자 따로 취급한다. 반환값은 원본 인덱스 그룹들.
   */
  fun chunk(imagePaths: List<String>): List<List<Int>> {
    val buckets = LinkedHashMap<String, MutableList<Int>>()
    imagePaths.forEachIndexed { i, p ->
      val key = if (p.isBlank()) "#$i" else p
      buckets.getOrPut(key) { mutableListOf() }.add(i)
    }
    val groups = mutableListOf<MutableList<Int>>()
    buckets.values.forEach { batch ->
      val last = groups.lastOrNull()
      // Merges only into the previous group. Buckets of 5, 3, 2 give [5+3] and [2]. A bucket over
      // MAX stays one unsplit group.
      if (last != null && last.size + batch.size <= MAX) last.addAll(batch)
      else groups.add(batch.toMutableList())
    }
    return groups
  }
}
