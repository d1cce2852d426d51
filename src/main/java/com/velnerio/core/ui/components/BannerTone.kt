/*
 * Four severity tones for a banner, ordered from informational to error.
 */
package com.velnerio.core.ui.components

enum class BannerTone { Info, Success, Warning, Error }
