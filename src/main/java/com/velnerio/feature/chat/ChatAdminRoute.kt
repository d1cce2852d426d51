/*
 * Serializable route with no arguments, declared as a data object so only one instance exists.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable data object ChatAdminRoute
