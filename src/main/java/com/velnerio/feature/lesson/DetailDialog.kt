/*
 * Three constants naming dialog kinds; declaration order fixes their ordinals.
 */
package com.velnerio.feature.lesson

enum class DetailDialog { MemberCancel, Decline, ProCancel }
