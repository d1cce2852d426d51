/*
 * Adapts the GMS document scanner to the app's own types. options() builds the scanner
 * configuration, parseResult turns the returned activity result into a ScanOutcome, and classify
 * turns a thrown error into a ScanFailure that carries one of the message constants below.
 * playServicesProblem and requestModuleInstall check and prepare Google Play services beforehand.
 * The object holds no fields. The only asynchronous step is the install request, which acts later
 * from a success listener.
 */
package com.velnerio.core.scan

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/**
 * Document scanner configuration. Stateless; everything here is a pure function of its
 * arguments.
 */
object DocumentScannerConfig {

    /**
     * The GMS scanner options: full scanner mode (Google's own crop/filter UI), gallery
     * import allowed, a single page, JPEG result.
     */
    fun options(): GmsDocumentScannerOptions =
        GmsDocumentScannerOptions.Builder()
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .setGalleryImportAllowed(true)
            .setPageLimit(1)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .build()

    /** Maps a result [ActivityResult] -> [ScanOutcome]. */
    fun parseResult(result: ActivityResult): ScanOutcome {
        // Cancellation is checked first, so backing out of the scanner yields Cancelled rather
        // than a failure. Any other code that is not RESULT_OK gets the generic message.
        if (result.resultCode == Activity.RESULT_CANCELED) return ScanOutcome.Cancelled
        if (result.resultCode != Activity.RESULT_OK) {
            return ScanOutcome.Failed(MSG_GENERIC)
        }
        // A result with no intent cannot hold a page, so it reports MSG_NO_RESULT just as an
        // intent with no pages does.
        val data = result.data ?: return ScanOutcome.Failed(MSG_NO_RESULT)
        // Any exception while parsing becomes null and so ends in MSG_NO_RESULT. Only the first
        // page's image is read, which matches the page limit of 1 set in options().
        val uri = runCatching {
            GmsDocumentScanningResult.fromActivityResultIntent(data)
                ?.pages
                ?.firstOrNull()
                ?.imageUri
        }.getOrNull()
        return if (uri != null) {
            ScanOutcome.Scanned(uri)
        } else {
            ScanOutcome.Failed(MSG_NO_RESULT)
        }
    }

    /**
     * Classifies a thrown [Throwable] into a [ScanFailure] carrying the Korean message
     * the user sees, based on the error code GMS reported.
     */
    fun classify(error: Throwable): ScanFailure {
        // The message is lowercased once, and a null message counts as empty, so the keyword
        // checks below ignore case. For example, "Waiting for module" matches "waiting for".
        val text = (error.message ?: "").lowercase()
        return when {
            // Each exception type maps its own listed codes first. An unlisted code falls back to
            // the same keyword test used for plain throwables.
            error is MlKitException ->
                when (error.errorCode) {
                    1 ->
                        ScanFailure.Cancelled
                    5, 14 ->
                        ScanFailure.ModuleNotReady(MSG_MODULE_DOWNLOADING)
                    17 ->
                        ScanFailure.ModuleNotReady(MSG_NETWORK)
                    12, 18 ->
                        ScanFailure.Other(MSG_UNSUPPORTED)
                    101 ->
                        ScanFailure.Other(MSG_NO_SPACE)
                    else ->
                        if ("download" in text || "waiting for" in text || "not yet available" in text) {
                            // This fallback means an unlisted code whose message mentions a
                            // download still reports the module as downloading instead of the
                            // generic message.
                            ScanFailure.ModuleNotReady(MSG_MODULE_DOWNLOADING)
                        } else {
                            ScanFailure.Other(MSG_GENERIC)
                        }
                }
            // NETWORK_ERROR is treated as ModuleNotReady rather than Other, reusing the network
            // message also used for ML Kit code 17. API_NOT_CONNECTED asks the user to update Play
            // services.
            error is ApiException ->
                when (error.statusCode) {
                    7 /* NETWORK_ERROR */ ->
                        ScanFailure.ModuleNotReady(MSG_NETWORK)
                    16 /* CANCELED */ ->
                        ScanFailure.Cancelled
                    17 /* API_NOT_CONNECTED */ ->
                        ScanFailure.Other(MSG_PLAY_UPDATE)
                    else ->
                        if ("download" in text || "waiting for" in text || "not yet available" in text) {
                            ScanFailure.ModuleNotReady(MSG_MODULE_DOWNLOADING)
                        } else {
                            ScanFailure.Other(MSG_GENERIC)
                        }
                }
            else ->
                if ("download" in text || "waiting for" in text || "not yet available" in text) {
                    // Errors that are neither ML Kit nor API exceptions are classified only by the
                    // keywords in their message.
                    ScanFailure.ModuleNotReady(MSG_MODULE_DOWNLOADING)
                } else {
                    ScanFailure.Other(MSG_GENERIC)
                }
        }
    }

    /**
     * Asks Google Play services to install the document-scanner module if it isn't
     * available yet. Best-effort: any error is ignored.
     */
    fun requestModuleInstall(context: Context, scanner: GmsDocumentScanner) {
        // runCatching covers only exceptions thrown while creating the client and starting the
        // check. No failure listener is attached, so a failed availability task leads to no
        // action.
        runCatching {
            val client = ModuleInstall.getClient(context)
            val availability = client.areModulesAvailable(scanner)
            availability.addOnSuccessListener { response ->
                if (!response.areModulesAvailable()) {
                    // Installation is requested only when the response reports the modules
                    // missing. The install task's result is not observed, so callers learn of
                    // readiness only by trying the scanner again.
                    client.installModules(
                        ModuleInstallRequest.newBuilder()
                            .addApi(scanner)
                            .build(),
                    )
                }
            }
        }
    }

    /**
     * Returns a Korean message when Google Play services isn't usable on this device,
     * or null when it is (or when the check itself fails).
     */
    fun playServicesProblem(context: Context): String? =
        runCatching {
            // Any exception here makes the function return null, which callers cannot tell apart
            // from SUCCESS.
            val availability = GoogleApiAvailabilityLight.getInstance()
            when (availability.isGooglePlayServicesAvailable(context)) {
                ConnectionResult.SUCCESS -> null
                // SERVICE_MISSING and SERVICE_INVALID share one message, and any status not listed
                // falls through to the update message.
                ConnectionResult.SERVICE_MISSING -> MSG_PLAY_MISSING
                ConnectionResult.SERVICE_INVALID -> MSG_PLAY_MISSING
                ConnectionResult.SERVICE_UPDATING -> MSG_PLAY_UPDATING
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> MSG_PLAY_UPDATE
                ConnectionResult.SERVICE_DISABLED -> MSG_PLAY_DISABLED
                else -> MSG_PLAY_UPDATE
            }
        }.getOrNull()

    // region Korean user-facing scanner messages
    const val MSG_GENERIC = "스캐너를 열지 못했어요. 잠시 후 다시 시도해 주세요."
    const val MSG_NO_RESULT = "스캔한 이미지를 받지 못했어요. 다시 스캔해 주세요."
    const val MSG_NO_ACTIVITY = "화면 정보를 찾지 못해 스캐너를 열 수 없어요. 앱을 다시 열어 주세요."
    const val MSG_MODULE_DOWNLOADING =
        "스캐너를 준비하고 있어요. Google Play 서비스가 처음 한 번 내려받는 중이니 잠시 후 다시 눌러 주세요."
    const val MSG_NETWORK =
        "스캐너를 처음 쓸 때 한 번 내려받아야 해요. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
    const val MSG_UNSUPPORTED =
        "이 기기에서는 문서 스캐너를 사용할 수 없어요."
    const val MSG_NO_SPACE =
        "저장 공간이 부족해 스캐너를 준비하지 못했어요. 공간을 확보한 뒤 다시 시도해 주세요."
    const val MSG_PLAY_UPDATE =
        "Google Play 서비스를 업데이트해야 스캐너를 쓸 수 있어요. Play 스토어에서 업데이트해 주세요."
    const val MSG_PLAY_UPDATING =
        "Google Play 서비스가 업데이트 중이에요. 잠시 후 다시 시도해 주세요."
    const val MSG_PLAY_DISABLED =
        "Google Play 서비스가 꺼져 있어요. 설정에서 켠 뒤 다시 시도해 주세요."
    const val MSG_PLAY_MISSING =
        "이 기기에는 Google Play 서비스가 없어 문서 스캐너를 쓸 수 없어요."
    // endregion
}
