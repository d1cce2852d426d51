/*
 * Serializable route with no arguments, as a single data-object instance.
 */
package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

@Serializable
data object MemberTabRoute
