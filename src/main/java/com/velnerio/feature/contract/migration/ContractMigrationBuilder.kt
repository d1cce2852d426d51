/*
 * Turns local contract records into a migration payload and makes no network calls. Contracts are
 * grouped by member through MemberGrouping, and stable ids come from MigrationIds. One photo entry
 * is collected per distinct image path. Member batches of up to 100 are emitted first, then
 * contract batches of up to 50, each as a JSON body with an "items" array. Contract rows look up
 * member ids and photo ids in maps filled earlier, so both maps must be complete before the
 * contract batches are built.
 */
package com.velnerio.feature.contract.migration

import com.velnerio.core.server.CountAmount
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.MigrationBatch
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.MigrationPayload
import com.velnerio.core.server.MigrationPhoto
import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.server.ServerContractStore

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 로컬 계약 목록을 서버 마이그레이션 본문으로 빚는다.
 *
 * 입력: [ContractRecord] 전량 + 안정 id 생성기([MigrationIds]) + 사진 상대 경로 함수 + 정리본 파일 함수.
 * 출력: [MigrationPayload] — 요약·사진 파일·배치 본문.
 *
 * 이 함수는 네트워크를 부르지 않는다. 빚기만 한다.
 *
 * 계약자는 100명씩, 계약은 50건씩 끊어 items 본문을 만든다.
 *
 * **결제 수단 카운팅**: [summary]의 수단별 건수는 "해당 수단이 걸린 계약 건수"다. 금액은 그
 * 계약들의 paymentAmounts에서 해당 수단 금액을 합산한다. amount null은 합계에서 0으로 센다.
 *
 * 사진: 상대 경로를 얻을 수 있는 경우만 보낸다. 그렇지 않으면 본문엔 photoId:null로 실린다.
 */
object ContractMigrationBuilder {

    /** 배치당 계약자 수. */
    const val MEMBERS_PER_BATCH = 100
    /** 배치당 계약 수. */
    const val CONTRACTS_PER_BATCH = 50

    fun build(
        contracts: List<ContractRecord>,
        ids: MigrationIds,
        relativePath: (String) -> String?,
        cleanOf: (File) -> File?,
    ): MigrationPayload {
        // memberIdByContract is later read with getValue, so every contract passed in must appear
        // in some member's contracts, or building the contract batches throws
        // NoSuchElementException.
        val members = MemberGrouping.group(contracts)
        // local 계약 id -> 그 계약자의 멤버 안정 id.
        val memberIdByContract = buildMap {
            for (member in members) {
                for (contract in member.contracts) put(contract.id, ids.member(member.key))
            }
        }

        // 사진: photoStableId -> 업로드 명세·폰 경로. 같은 경로의 파일은 한 번만 올린다.
        val photoByStableId = LinkedHashMap<String, MigrationPhoto>()
        // Maps the raw image path to its photo id, and the contract rows use it to fill photoId. A
        // contract whose path was blank or had no relative path finds nothing here and sends null.
        val photoIdByImagePath = HashMap<String, String>()
        for (contract in contracts) {
            val path = contract.imagePath?.takeIf { it.isNotBlank() } ?: continue
            // A repeated path is handled only once, and the first contract carrying it fixes its
            // photo id.
            if (path in photoIdByImagePath) continue
            // When relativePath returns null, nothing is recorded for this path, so a later
            // contract with the same path calls relativePath again.
            val relative = relativePath(path) ?: continue
            val photoId = ids.media(relative)
            photoIdByImagePath[path] = photoId
            val file = File(path)
            // photoByStableId is a LinkedHashMap, so photos keep the order in which their ids were
            // first seen. Two paths that yield the same media id leave one entry, holding the
            // later file.
            photoByStableId[photoId] = MigrationPhoto(
                spec = MediaSpec(
                    id = photoId,
                    kind = "image",
                    purpose = "contract_scan",
                    contentType = ServerContractStore.contentTypeOf(file),
                ),
                original = file,
                clean = cleanOf(file),
            )
        }

        val batches = buildList {
            // Chunking keeps the original order, so 250 members become batches of 100, 100 and 50.
            // No members means no member batch.
            for (chunk in members.chunked(MEMBERS_PER_BATCH)) {
                val body = buildJsonObject {
                    put("items", buildJsonArray {
                        for (member in chunk) {
                            add(buildJsonObject {
                                put("id", ids.member(member.key))
                                put("name", member.name)
                                put("phone", member.phone)
                                // 등록 시각은 포함 계약 중 가장 이른 것.
                                put("createdAt", member.contracts.minOf { it.createdAt })
                            })
                        }
                    })
                }
                // The last argument is the number of items in this body, which is the chunk size.
                add(MigrationBatch(MigrationStep.MEMBERS, "POST", "/members", body.toString(), chunk.size))
            }
            // 계약 배치는 (createdAt, id) 순.
            val sorted = contracts.sortedWith(compareBy({ it.createdAt }, { it.id }))
            // Because of the sort, 120 contracts give batches of 50, 50 and 20, ordered by
            // createdAt with id breaking ties.
            for (chunk in sorted.chunked(CONTRACTS_PER_BATCH)) {
                val body = buildJsonObject {
                    put("items", buildJsonArray {
                        for (contract in chunk) {
                            add(buildJsonObject {
                                put("id", ids.contract(contract.id))
                                put("memberId", memberIdByContract.getValue(contract.id))
                                put("localId", contract.id)
                                put("name", contract.name)
                                put("phone", contract.phone)
                                put("joinRoutes", buildJsonArray {
                                    // Sorting by ordinal gives the same array order whatever order
                                    // the collection holds.
                                    contract.joinRoutes.sortedBy { it.ordinal }.forEach { add(it.name) }
                                })
                                // A null or blank value is sent as JSON null instead of an empty
                                // string.
                                put("joinRouteOther", contract.joinRouteOther?.takeIf { it.isNotBlank() }
                                    ?.let { JsonPrimitive(it) } ?: JsonNull)
                                put("paymentMethods", buildJsonArray {
                                    contract.paymentMethods.sortedBy { it.ordinal }.forEach { add(it.name) }
                                })
                                // paymentMethods 안에 든 수단의 양수 금액만 싣는다.
                                put("paymentAmounts", buildJsonObject {
                                    // Example: if methods hold only A and the amounts are {A:
                                    // 3000, B: 500}, only A: 3000 is sent. An amount of zero or
                                    // less is dropped even for a listed method.
                                    contract.paymentAmounts
                                        .filter { (method, amount) -> method in contract.paymentMethods && amount > 0 }
                                        .toSortedMap(compareBy { it.ordinal })
                                        .forEach { (method, amount) -> put(method.name, JsonPrimitive(amount)) }
                                })
                                put("notes", contract.notes)
                                put("amount", contract.amount?.let { JsonPrimitive(it) } ?: JsonNull)
                                // A null date becomes JSON null, and any other date is sent as its
                                // toString text.
                                put("contractDate", contract.contractDate?.toString()
                                    ?.let { JsonPrimitive(it) } ?: JsonNull)
                                // The lookup uses the raw path, so a null path, or a path that got
                                // no photo id, gives JSON null.
                                put("photoId", contract.imagePath?.let { photoIdByImagePath[it] }
                                    ?.let { JsonPrimitive(it) } ?: JsonNull)
                                put("aiModel", contract.aiModel?.let { JsonPrimitive(it) } ?: JsonNull)
                                // 원본 AI 응답 JSON은 60000자를 넘으면 싣지 않는다.
                                put("rawAiJson", contract.rawAiJson?.takeIf { it.length <= 60_000 }
                                    ?.let { JsonPrimitive(it) } ?: JsonNull)
                                put("edited", contract.edited)
                                // needsCheck는 항상 빈 배열로 보낸다.
                                put("needsCheck", buildJsonArray {})
                                put("createdAt", contract.createdAt)
                                put("updatedAt", contract.updatedAt)
                            })
                        }
                    })
                }
                add(MigrationBatch(MigrationStep.CONTRACTS, "POST", "/contracts", body.toString(), chunk.size))
            }
        }

        // The photo count is the number of distinct photo ids, not the number of contracts with an
        // image.
        return MigrationPayload(
            summary = summary(contracts, members.size, photoByStableId.size),
            photos = photoByStableId.values.toList(),
            batches = batches,
        )
    }

    /** 마이그레이션 사전 보고용 요약 — 계약자 수·계약 건수·금액 합계·결제 수단별 건수와 금액·사진 수. */
    fun summary(contracts: List<ContractRecord>, memberCount: Int, photoCount: Int): PhoneSummary {
        // Methods are visited in enum order, and a method no contract holds is left out of the
        // map. Count is the number of contracts listing the method. Amount sums paymentAmounts for
        // it, with a missing entry counted as 0: two holders with 1000 and nothing give count 2,
        // amount 1000.
        val breakdown = PaymentMethod.entries.mapNotNull { method ->
            val holding = contracts.filter { method in it.paymentMethods }
            if (holding.isEmpty()) return@mapNotNull null
            method.name to CountAmount(
                count = holding.size.toLong(),
                amount = holding.sumOf { it.paymentAmounts[method] ?: 0L },
            )
        }.toMap()
        // contractAmount counts a null amount as 0, so contracts with amounts 500 and null total
        // 500.
        return PhoneSummary(
            members = memberCount.toLong(),
            contracts = contracts.size.toLong(),
            contractAmount = contracts.sumOf { it.amount ?: 0L },
            byPaymentMethod = breakdown,
            photos = photoCount.toLong(),
        )
    }
}
