// Stand-in for ML Kit's document scanner (play-services-mlkit-document-scanner), which no registry
// serves. Only the members the app calls. The scanner hands back the page images that the running
// test or start code puts in GmsDocumentScanning.pages; GmsDocumentScanning.resultIntent() is the
// result that a finished scan delivers to the app's activity-result launcher.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The stand-in shows no scanner screen, so of the options only the page limit has an effect. */
class GmsDocumentScannerOptions private constructor(internal val pageLimit: Int) {
    class Builder {
        private var limit = 0
        fun setScannerMode(@Suppress("UNUSED_PARAMETER") mode: Int) = this
        fun setGalleryImportAllowed(@Suppress("UNUSED_PARAMETER") allowed: Boolean) = this
        fun setPageLimit(limit: Int) = apply { this.limit = limit }
        fun setResultFormats(@Suppress("UNUSED_PARAMETER") format: Int, @Suppress("UNUSED_PARAMETER") vararg more: Int) = this
        fun build() = GmsDocumentScannerOptions(limit)
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
    }
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) : OptionalModuleApi {
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("mlkit_docscan_ui_client", 1L))

    /** The sender that opens the scan; a finished scan answers with [GmsDocumentScanning.resultIntent]. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        GmsDocumentScanning.pageLimit = options.pageLimit
        val intent = Intent(GmsDocumentScanning.ACTION_SCAN).setPackage(activity.packageName)
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forResult(pending.intentSender)
    }
}

object GmsDocumentScanning {
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"
    internal const val EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.PAGES"

    /** The page images the next scan hands back, set by whoever runs the app (test or start code). */
    @JvmStatic
    @Volatile
    var pages: List<Uri> = emptyList()

    /** The page limit of the scan last started (0 = none). */
    internal var pageLimit = 0

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)

    /** The data Intent of a finished scan holding [pages], as many as the scan's page limit allows. */
    @JvmStatic
    fun resultIntent(): Intent =
        Intent().putParcelableArrayListExtra(EXTRA_PAGES, ArrayList(if (pageLimit > 0) pages.take(pageLimit) else pages))
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            @Suppress("DEPRECATION")
            val uris = intent?.getParcelableArrayListExtra<Uri>(GmsDocumentScanning.EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(uris.map { Page(it) })
        }
    }
}
