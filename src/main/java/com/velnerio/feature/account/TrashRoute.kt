/*
 * A serializable data object route with no arguments, unlike PersonRoute.
 */
package com.velnerio.feature.account

import kotlinx.serialization.Serializable

@Serializable data object TrashRoute
