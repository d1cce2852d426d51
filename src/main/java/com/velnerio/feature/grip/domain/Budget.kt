/*
 * Budget choices, each with a display label; only ANY has a null maxPrice.
 */
package com.velnerio.feature.grip.domain

enum class Budget(val maxPrice: Long?, val label: String) {
    ANY(null, "상관없음"),
    UNDER_20K(20_000L, "2만원 이하"),
    UNDER_25K(25_000L, "2.5만원 이하"),
    UNDER_30K(30_000L, "3만원 이하")
}
