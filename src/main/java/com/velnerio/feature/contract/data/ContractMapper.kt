/*
 * Converts contracts between the stored entity and the in-app record: enum sets travel as
 * comma-joined names, the contract date as an ISO string, and payment amounts are kept only for
 * payment methods that are selected.
 */
package com.velnerio.feature.contract.data

import java.time.LocalDate

object ContractMapper {
  /**
   * Amounts whose method is not in the decoded payment methods are dropped, and an unreadable
   * stored date becomes null instead of failing the whole load.
   */
  fun toRecord(e: ContractEntity) = ContractRecord(
    id = e.id,
    name = e.name,
    phone = e.phone,
    joinRoutes = JoinRoute.decode(e.joinRoutes),
    joinRouteOther = e.joinRouteOther,
    paymentMethods = PaymentMethod.decode(e.paymentMethods),
    notes = e.notes,
    amount = e.amount,
    paymentAmounts = PaymentAmounts.decode(e.paymentAmounts).filterKeys { it in PaymentMethod.decode(e.paymentMethods) },
    contractDate = e.contractDate.toLocalDateOrNull(),
    imagePath = e.imagePath,
    aiProvider = e.aiProvider,
    aiModel = e.aiModel,
    rawAiJson = e.rawAiJson,
    edited = e.edited,
    createdAt = e.createdAt,
    updatedAt = e.updatedAt,
  )

  /**
   * Filtering amounts by the chosen methods means deselecting a method also discards its amount on
   * save.
   */
  fun toEntity(r: ContractRecord) = ContractEntity(
    id = r.id,
    name = r.name,
    phone = r.phone,
    joinRoutes = r.joinRoutes.encodeEnumSet(),
    joinRouteOther = r.joinRouteOther,
    paymentMethods = r.paymentMethods.encodeEnumSet(),
    notes = r.notes,
    amount = r.amount,
    contractDate = r.contractDate?.toString(),
    imagePath = r.imagePath,
    aiProvider = r.aiProvider,
    aiModel = r.aiModel,
    rawAiJson = r.rawAiJson,
    edited = r.edited,
    createdAt = r.createdAt,
    updatedAt = r.updatedAt,
    "",
    paymentAmounts = PaymentAmounts.encode(r.paymentAmounts.filterKeys { it in r.paymentMethods }),
  )

  /**
   * Blank input gives null, and unparseable input such as "not-a-date" gives null rather than
   * throwing.
   */
  private fun String?.toLocalDateOrNull(): LocalDate? = if (isNullOrBlank()) null else runCatching { LocalDate.parse(this) }.getOrNull()
}
