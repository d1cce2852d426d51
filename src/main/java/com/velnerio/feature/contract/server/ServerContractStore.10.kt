package com.velnerio.feature.contract.server

import com.velnerio.feature.contract.data.ContractRecord

/** `ContractRecord` → `WireContract`. */
fun ContractRecord.toWire(id: String, photoId: String?): WireContract = WireContract(
    id = id,
    name = name,
    phone = phone,
    joinRoutes = joinRoutes.sortedBy { it.ordinal }.map { it.name },
    joinRouteOther = joinRouteOther?.takeIf { it.isNotBlank() },
    paymentMethods = paymentMethods.sortedBy { it.ordinal }.map { it.name },
    paymentAmounts = paymentAmounts
        .filter { (method, amount) -> method in paymentMethods && amount > 0L }
        .toSortedMap { a, b -> a.ordinal.compareTo(b.ordinal) }
        .mapKeys { it.key.name },
    notes = notes.take(2000),
    amount = amount?.coerceAtLeast(0L),
    contractDate = contractDate?.toString(),
    photoId = photoId,
    source = aiModel,
    edited = edited,
    // raw_ai_json 이 60000자를 넘으면 보내지 않는다.
    rawAiJson = rawAiJson?.takeIf { it.length <= 60000 },
    createdAt = createdAt,
    updatedAt = updatedAt,
)
