/*
 * Anonymous-subclass style TypeReference that keeps the generic event type for Jackson
 * deserialization.
 */
package com.openai.models.beta.responses

import com.fasterxml.jackson.core.type.TypeReference

class BetaResponseFileSearchCallInProgressEventTypeReference :
    TypeReference<BetaResponseFileSearchCallInProgressEvent>()
