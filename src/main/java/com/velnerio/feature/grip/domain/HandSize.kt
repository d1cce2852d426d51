/*
 * Hand size category with three steps, from small to large.
 */
package com.velnerio.feature.grip.domain

enum class HandSize { SMALL, MEDIUM, LARGE }
