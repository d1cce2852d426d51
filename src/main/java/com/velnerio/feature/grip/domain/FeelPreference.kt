/*
 * Three grip feel choices, in declared order SOFT, MEDIUM, FIRM.
 */
package com.velnerio.feature.grip.domain

enum class FeelPreference {
    SOFT,
    MEDIUM,
    FIRM
}
