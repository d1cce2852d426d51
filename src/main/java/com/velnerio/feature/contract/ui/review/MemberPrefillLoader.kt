/*
 * Groups the given contracts into members, finds the one holding the anchor contract, and turns it
 * into form prefill data, or returns null when no member matches.
 */
package com.velnerio.feature.contract.ui.review

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.domain.MemberPrefill

/** Précharge le formulaire avec le membre auquel appartient le contrat d'ancrage. */
internal class MemberPrefillLoader(
    private val contracts: List<ContractRecord>,
    private val model: ContractReviewViewModel,
) {
    suspend fun load(): MemberPrefill? {
        val members = MemberGrouping.group(contracts)
        // The search is by contract id only, since no key is passed.
        val member = MemberGrouping.find(members, key = null, contractId = model.memberAnchorContractId)
        return member?.let(MemberPrefill::of)
    }
}
