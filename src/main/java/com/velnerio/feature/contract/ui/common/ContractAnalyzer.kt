package com.velnerio.feature.contract.ui.common

import android.content.Context
import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.ai.ui.title
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.OcrResult
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.core.scan.TextRecognizer
import com.velnerio.core.scan.toHints
import com.velnerio.feature.contract.domain.BatchFailure
import com.velnerio.feature.contract.domain.BatchFailures
import com.velnerio.feature.contract.domain.BatchStage
import com.velnerio.feature.contract.domain.ContractAiParser
import com.velnerio.feature.contract.domain.ContractCrops
import com.velnerio.feature.contract.domain.ContractPrompt
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Image check → enhancement → account-presence guard → OCR → schema-bound extraction →
 * typed failure → parse.
 *
 *  - Image and account presence — a missing or empty image file, or an [ai.state]
 *    with no logged-in account, becomes [BatchFailures.imageMissing] /
 *    [BatchFailures.noAccount] instead of a model call.
 *  - Typed AiError — the orchestrator's `Err` maps to a [BatchFailure]
 *    via `BatchFailures.kindOf`; generic `Exception`s funnel to
 *    [BatchFailures.unexpected].
 */
class ContractAnalyzer(
    private val appContext: Context,
    private val ai: AiService,
    private val storage: ScanStorage,
) {
    /**
     * Runs the full OCR + analysis pass on one saved page. [onStage] streams the
     * non-terminal stages; the terminal outcome is returned to the caller.
     *
     * [today] defaults to the current date and is used for the prompt and parsing.
     */
    suspend fun analyze(
        imagePath: String,
        provider: String?,
        onStage: (BatchStage) -> Unit,
        today: LocalDate = LocalDate.now(),
    ): AnalysisOutcome {
        return try {
            analyzeOrFail(imagePath, provider, onStage, today)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure maps to a fixed failure instead of the raw message.
            AnalysisOutcome.Failed(BatchFailures.unexpected)
        }
    }

    private suspend fun analyzeOrFail(
        imagePath: String,
        provider: String?,
        onStage: (BatchStage) -> Unit,
        today: LocalDate,
    ): AnalysisOutcome {
        val imageFile = File(imagePath)
        // A missing or empty capture bails before any enhancement or AI work.
        val imageExists = withContext(Dispatchers.IO) {
            // Zero-length files count as missing. The stat runs on the IO dispatcher because file
            // checks block.
            imageFile.isFile && imageFile.length() > 0L
        }
        if (!imageExists) return AnalysisOutcome.Failed(BatchFailures.imageMissing)

        // Enhance the saved page before OCR and extraction.
        onStage(BatchStage.Enhancing)
        ScanPipeline.enhance(storage, imageFile)

        // Wait briefly for the account state to finish loading; on timeout fall
        // back to the current [ai.state] snapshot.
        val ready = withTimeoutOrNull(3000L) {
            // This suspends until a state with loaded set arrives. After 3000 ms withTimeoutOrNull
            // returns null instead of throwing.
            ai.state.first { it.loaded }
        }
        // On timeout the snapshot may still be unloaded, so anyLoggedIn is judged on whatever it
        // holds now.
        val freshState = ready ?: ai.state.value
        if (!freshState.anyLoggedIn) return AnalysisOutcome.Failed(BatchFailures.noAccount)

        onStage(BatchStage.Reading)
        val analysisFile = ScanPipeline.fileForAnalysis(storage, imagePath)
        // OCR failure only loses the hints; extraction still runs.
        val ocr = try {
            // OCR reads the same analysisFile that is sent to the model, so the hints match the
            // image the model sees.
            TextRecognizer.recognize(appContext, analysisFile)
        } catch (e: CancellationException) {
            // Cancellation still propagates here. Only ordinary OCR errors fall back to empty
            // hints.
            throw e
        } catch (e: Exception) {
            OcrResult.EMPTY
        }

        onStage(BatchStage.Asking)
        // This is an exact, case-sensitive match on the enum name. An unknown or mismatched string
        // gives null, and the request is then built with no provider set.
        val aiProvider = AiProvider.entries.find { it.name == provider }
        val request = ExtractionRequest(
            imageFile = analysisFile,
            instructions = ContractPrompt.instructions,
            task = ContractPrompt.task(today),
            schemaName = "membership_contract",
            jsonSchema = ContractPrompt.schema,
            ocrLines = ocr.toHints(),
            provider = aiProvider,
            feature = AiFeature.CONTRACT_SCAN,
        )
        return when (val result = ai.extract(request)) {
            is AiResult.Err ->
                AnalysisOutcome.Failed(
                    BatchFailure(
                        kind = BatchFailures.kindOf(result.error),
                        title = result.error.title(),
                        provider = (result.error.provider ?: aiProvider ?: ai.state.value.activeProvider)?.name,
                    ),
                )
            is AiResult.Ok -> {
                val ok = result.value
                // Parsing runs on the Default dispatcher to keep CPU work off the caller's
                // context. The same today value goes to both the prompt and the parser, so
                // relative dates agree.
                val parsed = withContext(Dispatchers.Default) {
                    ContractAiParser.parse(
                        json = ok.json,
                        today = today,
                        regions = { propose ->
                            ContractCrops.regions(propose, ocr)
                        },
                    )
                }
                AnalysisOutcome.Read(
                    result = parsed,
                    provider = ok.provider.name,
                    model = ok.model,
                    rawJson = ok.json.toString(),
                )
            }
        }
    }
}
