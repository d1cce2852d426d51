package com.velnerio.feature.contract.ui.review

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.scan.OcrResult
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.core.scan.TextRecognizer
import com.velnerio.core.scan.toHints
import com.velnerio.feature.contract.domain.ContractAiParser
import com.velnerio.feature.contract.domain.ContractCrops
import com.velnerio.feature.contract.domain.ContractPrompt
import com.velnerio.feature.contract.domain.MemberPrefills
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs OCR and the AI reading step on the contract photo, merges any
 * member prefill data into the parsed draft and reveals the result.
 * Part of ContractReviewViewModel.
 */
internal suspend fun ContractReviewViewModel.runAnalysis(
    requested: AiProvider?,
) {
    // Without a requested provider, the account's active provider is used.
    val used = requested ?: ai.state.value.activeProvider
    // Steps 0 to 3 drive the progress display; notice and error from any earlier run are cleared
    // here.
    _state.update {
        it.copy(phase = ReviewPhase.Analyzing, step = 0,
            analysisProvider = used,
            analysisStartedAt = System.currentTimeMillis(),
            notice = null, aiError = null)
    }
    try {
        val file = ScanPipeline.fileForAnalysis(storage, imagePath)
        // OCR failures fall back to an empty result; the AI does the reading.
        val ocr = try {
            TextRecognizer.recognize(appContext, file)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            OcrResult.EMPTY
        }
        _state.update { it.copy(step = 1) }

        // The date is read once so the prompt and the parser work from the same day.
        val today = LocalDate.now()
        // The request passes `requested`, which may be null. `used` only labels the phase and the
        // fallback error.
        val result = ai.extract(
            ExtractionRequest(
                imageFile = file,
                instructions = ContractPrompt.instructions,
                task = ContractPrompt.task(today),
                schemaName = "membership_contract",
                jsonSchema = ContractPrompt.schema,
                ocrLines = ocr.toHints(),
                provider = requested,
                feature = AiFeature.CONTRACT_SCAN,
            )
        )
        // On an AI error the phase ends in Ready with a failure notice, and the current draft is
        // left as it was.
        if (result is AiResult.Err) {
            _state.update {
                it.copy(phase = ReviewPhase.Ready,
                    notice = ReviewNotice.Failed, aiError = result.error)
            }
            return
        }
        _state.update { it.copy(step = 2) }

        // Err has already returned above, so any other result kind throws here and is caught by
        // the generic handler.
        val extracted = (result as AiResult.Ok).value
        // Parsing runs off the main thread.
        val parsed = withContext(Dispatchers.Default) {
            ContractAiParser.parse(extracted.json, today) {
                ContractCrops.regions(it, ocr)
            }
        }
        // Merge member prefill data when present.
        val memberPrefill = _state.value.memberPrefill
        val merged = memberPrefill?.let {
            MemberPrefills.merge(parsed.draft, parsed.needsCheck, it)
        }
        // `merged` is null when there is no member prefill, so the parsed values are used.
        val finalDraft = merged?.draft ?: parsed.draft
        val finalCheck = merged?.needsCheck ?: parsed.needsCheck
        _state.update { it.copy(step = 3) }
        // Short pause on the last step before the reveal.
        delay(450)
        // Hints are kept only for fields that still need checking after the merge. Confirmations
        // are reset, and aiDraft starts equal to draft.
        _state.update {
            it.copy(
                phase = ReviewPhase.Ready,
                aiDraft = finalDraft,
                draft = finalDraft,
                needsCheck = finalCheck,
                hints = parsed.hints.filterKeys { f -> f in finalCheck },
                regions = parsed.regions,
                touched = emptySet(),
                aiProvider = extracted.provider,
                aiModel = extracted.model,
                rawAiJson = extracted.json.toString(),
                looksLikeContract = parsed.looksLikeContract,
                notice = null,
                aiError = null,
                message = analysisMessage(finalCheck, merged, memberPrefill),
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation does not become a Failed notice.
        throw e
    } catch (e: Exception) {
        // Unexpected errors end the analysis with a failure notice.
        _state.update {
            it.copy(phase = ReviewPhase.Ready,
                notice = ReviewNotice.Failed,
                aiError = AiError.BadResponse(provider = used, detail = e.message))
        }
    }
}
