package com.velnerio.feature.me

import androidx.compose.runtime.Composable

/**
 * Content slot that only shows the [NoProfileCard]; the callback it receives is ignored.
 */
internal val `noProfileCardLambda`: @Composable ((Any?) -> Unit) -> Unit = { `$unused` ->
    NoProfileCard()
}
