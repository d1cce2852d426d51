package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerStoreException

/** 일부만 저장된 업로드 실패 — 저장된 인덱스와 id 를 함께 담는다. */
class PartialSaveException(error: ServerError, val keptIndexes: List<Int>, val keptIds: List<Long>) :
  ServerStoreException(error)
