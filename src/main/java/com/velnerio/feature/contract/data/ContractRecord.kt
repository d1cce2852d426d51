package com.velnerio.feature.contract.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** 저장된 계약 한 건. */
data class ContractRecord(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val joinRoutes: Set<JoinRoute> = emptySet(),
    val joinRouteOther: String? = null,            // "기타" 선택 시 직접입력 값
    val paymentMethods: Set<PaymentMethod> = emptySet(),
    val notes: String = "",
    val amount: Long? = null,                      // 금액
    /** 결제수단별 금액. */
    val paymentAmounts: Map<PaymentMethod, Long> = emptyMap(),
    val contractDate: LocalDate? = null,           // 계약일자 (없으면 생성일)
    val imagePath: String? = null,                 // 첨부 사진 경로
    val aiProvider: String? = null,                // 추출에 쓴 프로바이더 이름
    val aiModel: String? = null,
    val rawAiJson: String? = null,                 // 원본 AI 응답
    val edited: Boolean = false,                   // 수정 여부
    val createdAt: Long = 0,                       // epoch millis
    val updatedAt: Long = 0,
    /** 전송 상태. */
    val syncState: ContractSyncState? = null,
    /** 서버에 사진이 있는지 여부. */
    val serverPhoto: Boolean = false,
) {
    /** 첨부 사진 보유 여부(로컬 파일 또는 서버 사진). */
    fun hasScan(): Boolean = !imagePath.isNullOrBlank() || serverPhoto

    /** [createdAt] 을 로컬 시간대의 달력 날짜+시각. */
    fun createdDateTime(zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), zone)

    /** 리스트 정렬/표시용 날짜 = 계약일자 || 생성일. */
    fun effectiveDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        contractDate ?: createdDateTime(zone).toLocalDate()

    /** 표시용: 가입경로 여러 개를 쉼표로 (기타면 직접입력 값 붙임). */
    fun joinRoutesText(): String =
        joinRoutesText(joinRoutes, joinRouteOther)

    /** 표시용: 결제수단 여러 개를 쉼표로. */
    fun paymentMethodsText(): String =
        paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { it.label }

    /**
     * newestFirst breaks ties by createdAt, then by id, so records that share an effective date
     * still get a fixed order. effectiveDate uses the system zone, so records without a contract
     * date can reorder if the device zone changes.
     */
    companion object {
        /** 기본 정렬: 최신이 위. */
        val newestFirst: Comparator<ContractRecord> =
            compareByDescending<ContractRecord> { it.effectiveDate() }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }

        /** 가입경로 라벨들을 쉼표로 잇는다(기타면 직접입력 값 붙임). */
        fun joinRoutesText(routes: Set<JoinRoute>, other: String?): String =
            routes.sortedBy { it.ordinal }.joinToString(", ") { joinRouteLabel(it, other) }

        /**
         * Custom text is added only for OTHER with a non-blank value, and it is trimmed. OTHER
         * with " A " gives "기타(A)", while OTHER with a null or blank value shows the plain label.
         */
        fun joinRouteLabel(route: JoinRoute, other: String?): String =
            if (route == JoinRoute.OTHER && !other.isNullOrBlank()) "기타(${other.trim()})"
            else route.label
    }
}
