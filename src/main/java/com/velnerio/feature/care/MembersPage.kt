package com.velnerio.feature.care

/** A page of members plus the cursor for the next one. */
data class MembersPage(val items: List<Member>, val next: String?)
