/*
 * Wraps the query and sort unchanged into a Filters value.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.MemberSort

internal suspend fun buildFilters(query: String, sort: MemberSort): Filters = Filters(query, sort)
