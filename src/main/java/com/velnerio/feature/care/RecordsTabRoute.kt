/*
 * Serializable argument-free singleton, usable as the records tab's navigation route key.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable data object RecordsTabRoute
