package com.velnerio.feature.inventory.ai

import android.content.Context
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.scan.OcrResult
import com.velnerio.core.scan.RegionResolver
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.core.scan.TextRecognizer
import com.velnerio.core.scan.toHints
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Runs the AI analysis of one captured photo: OCR → structured extraction → mapped draft.
 *
 * The OCR result of the analyzed image is kept in a small cache keyed by image path,
 * so a retry on the same image skips re-OCR. The OCR lines are passed to
 * RegionResolver.resolve when mapping each extracted region.
 */
class InventoryAnalyzer(
    context: Context,
    private val ai: AiService,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // Application context, so the analyzer keeps no Activity alive across long calls.
    private val appContext: Context = context.applicationContext

    /** Cached OCR for the most recent image path; guarded by [ocrLock]. */
    private var ocrCache: Pair<String, OcrResult>? = null
    private val ocrLock = Any()

    /**
     * Resolve the account readiness before an analysis call. Waits briefly only for
     * the first loaded snapshot; on timeout we use the latest service snapshot rather
     * than assuming there is no account.
     */
    suspend fun awaitAiState(): AiAccountState =
        withTimeoutOrNull(STATE_TIMEOUT_MILLIS) {
            ai.state.first { it.loaded }
        } ?: ai.state.value

    /**
     * Analyze [imagePath]. [provider] may be null, in which case no specific provider
     * is requested. [onStep] fires as the work advances so the UI can show progress.
     * Apart from cancellation, failures in the analysis pipeline map to an
     * [AnalysisOutcome] the UI can show.
     */
    suspend fun analyze(
        imagePath: String,
        provider: AiProvider? = null,
        onStep: (AnalysisStep) -> Unit = {},
    ): AnalysisOutcome {
        val state = awaitAiState()
        // No logged-in provider at all takes precedence over the specific-provider check below.
        if (!state.anyLoggedIn) return AnalysisOutcome.NoProvider
        if (provider != null && !state.of(provider).loggedIn) {
            return AnalysisOutcome.Failure(AiError.NotLoggedIn(provider))
        }

        return try {
            onStep(AnalysisStep.READING_TEXT)
            val file = ScanPipeline.fileForAnalysis(appContext, imagePath)
            val ocr = recognize(file)

            onStep(AnalysisStep.ASKING_AI)
            // Read once so the prompt and the mapper see the same date, even if the call crosses
            // midnight.
            val today = today()
            val request = InventoryPrompt.request(file, ocr.toHints(), today, provider)
            when (val result = ai.extract(request)) {
                is AiResult.Err -> AnalysisOutcome.Failure(result.error)
                is AiResult.Ok -> {
                    onStep(AnalysisStep.ORGANIZING)
                    // 映射交給預設執行緒池執行。
                    val extracted = result.value
                    val draft = withContext(Dispatchers.Default) {
                        InventoryAiMapper.map(extracted.json, today) { text, image ->
                            RegionResolver.resolve(text, image, ocr)
                        }
                    }
                    AnalysisOutcome.Success(
                        extraction = draft,
                        provider = extracted.provider,
                        model = extracted.model,
                        rawJson = extracted.json.toString(),
                        elapsedMillis = extracted.elapsedMillis,
                    )
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Failure outcome.
            throw ce
        } catch (e: Exception) {
            // With no requested provider, the error is attributed to the state's active provider.
            AnalysisOutcome.Failure(AiError.Unknown(provider ?: state.activeProvider, e.message))
        }
    }

    /**
     * OCR the image. Cached by image path so a retry doesn't re-OCR the same frame;
     * cache read/write under [ocrLock]. A failed OCR yields [OcrResult.EMPTY].
     */
    private suspend fun recognize(imageFile: File): OcrResult {
        // Keyed by the resolved analysis file, not the raw imagePath. The single entry is replaced
        // when another image gets a non-empty result.
        val key = imageFile.absolutePath
        // The early return leaves the synchronized block and releases the lock. OCR below runs
        // outside the lock because it suspends, so two concurrent calls on the same uncached image
        // may both OCR it.
        synchronized(ocrLock) { ocrCache?.takeIf { it.first == key }?.let { return it.second } }
        val result = try {
            TextRecognizer.recognize(appContext, imageFile)
        } catch (ce: CancellationException) {
            // Rethrown so cancellation is not swallowed into an empty OCR result.
            throw ce
        } catch (e: Throwable) {
            OcrResult.EMPTY
        }
        // Only cache OCR that found lines, so a failed read doesn't stick across retries.
        if (result.lines.isNotEmpty()) synchronized(ocrLock) { ocrCache = key to result }
        return result
    }

    private companion object {
        const val STATE_TIMEOUT_MILLIS = 3_000L
    }
}
