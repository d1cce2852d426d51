/*
 * Lists the two screen steps: choosing a member, then choosing a time.
 */
package com.velnerio.feature.lesson.pro

enum class DirectStep { Member, Time }
