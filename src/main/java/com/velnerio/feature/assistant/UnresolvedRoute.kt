package com.velnerio.feature.assistant

/** Markiert ein Navigationsziel, das keiner bekannten Route zugeordnet werden konnte. */
data object UnresolvedRoute
