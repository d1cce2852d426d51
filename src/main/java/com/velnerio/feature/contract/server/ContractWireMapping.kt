/*
 * Converts a server contract into a local ContractRecord. Enum fields arrive as name strings. Each
 * name is matched against the enum entries, and unmatched names are dropped. The survivors are
 * kept in ordinal order in a LinkedHashSet. Payment amounts are then filtered against the
 * already-resolved payment methods.
 */
package com.velnerio.feature.contract.server

import com.velnerio.core.scan.AiRead
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate

/**
 * Маппинг серверного [WireContract] в клиентский [ContractRecord]. Enum-значения сопоставляем
 * по имени; неизвестные имена отбрасываем.
 */
object ContractWireMapping {

    /** Сервер → локальная запись. [localId] — id локальной записи. */
    fun toRecord(localId: Long, wire: WireContract, localImagePath: String?): ContractRecord {
        // This set is built before the record because paymentAmounts below depends on it.
        // Duplicate names collapse to one entry, and a list of only unknown names yields an empty
        // set.
        val payoutMethods = wire.paymentMethods
            .mapNotNull { name -> PaymentMethod.entries.firstOrNull { it.name == name } }
            .sortedBy { it.ordinal }
            .toCollection(LinkedHashSet())
        // An unparseable contractDate becomes null instead of throwing. serverPhoto is true
        // whenever the server sent any photoId.
        return ContractRecord(
            id = localId,
            name = wire.name,
            phone = wire.phone,
            joinRoutes = wire.joinRoutes
                .mapNotNull { name -> JoinRoute.entries.firstOrNull { it.name == name } }
                .sortedBy { it.ordinal }
                .toCollection(LinkedHashSet()),
            joinRouteOther = wire.joinRouteOther,
            paymentMethods = payoutMethods,
            notes = wire.notes,
            amount = wire.amount,
            // Суммы берём только для выбранных способов оплаты и только положительные.
            paymentAmounts = wire.paymentAmounts.mapNotNull { (k, v) ->
                val method = PaymentMethod.entries.firstOrNull { it.name == k } ?: return@mapNotNull null
                // An amount survives only if its method was also listed in paymentMethods and its
                // value is above zero. A value of 0 or -5 is dropped, as is an amount for a method
                // missing from the set.
                if (method !in payoutMethods || v <= 0L) return@mapNotNull null
                // Pairs are sorted by method ordinal before toMap, so the map iterates in enum
                // order.
                method to v
            }.sortedBy { it.first.ordinal }.toMap(),
            contractDate = wire.contractDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            imagePath = localImagePath,
            aiProvider = if (AiRead.readByAi(wire.aiModel, wire.rawAiJson, serverSays = wire.aiRead)) {
                "CLAUDE"
            } else {
                // Model and raw JSON are still copied below even when aiProvider stays null.
                null
            },
            aiModel = wire.aiModel,
            rawAiJson = wire.rawAiJson,
            edited = wire.edited,
            createdAt = wire.createdAt,
            updatedAt = wire.updatedAt,
            serverPhoto = wire.photoId != null,
        )
    }
}
