/*
 * Wraps ML Kit's document scanner in a Compose-remembered handle. Its launch() checks for a live
 * activity and for Play services, asks the scanner client for a start IntentSender, and passes it
 * to an activity-result launcher. Results come back through the launcher callback, go through
 * DocumentScannerConfig.parseResult, and reach the latest onScanned, onCancelled or onError. One
 * AtomicBoolean, shared by launch and every callback path, marks a scan as in flight. Every exit
 * must clear it, or later launches are silently ignored.
 */
package com.velnerio.core.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentSender
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ML Kit Document Scanner 진입 Composable.
 *
 * Google Play 서비스가 필요하므로 [DocumentScanHandle.launch] 진입 시 GMS 가용성을 먼저 확인하고,
 * 미지원 기기에서는 [onError]로 안내해 런타임 크래시를 막는다.
 */
@Composable
fun rememberDocumentScanner(
    onScanned: (Uri) -> Unit,
    onCancelled: () -> Unit = {},
    onError: (String) -> Unit = {},
): DocumentScanHandle {
    val context = LocalContext.current
    // Activity 컨텍스트를 우선한다. getStartScanIntent는 액티비티를 요구하므로,
    // LocalActivity가 없으면 LocalContext의 ContextWrapper 체인에서 찾는다.
    val activity = LocalActivity.current ?: context.findActivity()

    // 콜백은 recomposition 이후에도 최신 값을 반영하도록 한다.
    val currentOnScanned by rememberUpdatedState(onScanned)
    val currentOnCancelled by rememberUpdatedState(onCancelled)
    val currentOnError by rememberUpdatedState(onError)

    // 스캐너 클라이언트는 recomposition마다 새로 만들지 않는다.
    val scanner = remember { GmsDocumentScanning.getClient(DocumentScannerConfig.options()) }
    // Set to true when launch() claims a scan. It is cleared on every terminal path: result,
    // failure, cancel, thrown exception and each early return. It is remembered so it survives
    // recomposition along with the scanner.
    val inFlight = remember { AtomicBoolean(false) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            inFlight.set(false)
            // The flag is already cleared above, so a handler that relaunches from inside these
            // callbacks is not rejected. parseResult turns the raw activity result into exactly
            // one of three outcomes.
            when (val outcome = DocumentScannerConfig.parseResult(result)) {
                is ScanOutcome.Scanned -> currentOnScanned(outcome.uri)
                ScanOutcome.Cancelled -> currentOnCancelled()
                is ScanOutcome.Failed -> currentOnError(outcome.message)
            }
        }

    // 문서 스캐너 모듈 설치를 미리 요청해 첫 실행 실패를 줄인다.
    LaunchedEffect(scanner) {
        // Uses the application context rather than the activity. It is keyed on the remembered
        // scanner, so it runs once per scanner instance, not on every recomposition.
        DocumentScannerConfig.requestModuleInstall(context.applicationContext, scanner)
    }

    // Rebuilt only when scanner, launcher or activity changes. Callbacks are read through the
    // updated-state delegates, so new lambdas from the caller don't need a new handle.
    return remember(scanner, launcher, activity) {
        object : DocumentScanHandle {
            override fun launch() {
                // 빠른 연타로 두 번째 스캐너 인텐트가 뜨는 것을 막는다.
                if (!inFlight.compareAndSet(false, true)) return
                // Copied into a local so the null check smart-casts. A finishing activity is
                // treated the same as a missing one.
                val a = activity
                if (a == null || a.isFinishing) {
                    inFlight.set(false)
                    currentOnError("화면 정보를 찾지 못해 스캐너를 열 수 없어요. 앱을 다시 열어 주세요.")
                    return
                }
                // 미지원(또는 Play 서비스 사용 불가) 기기에서 크래시 대신 안내.
                val problem = DocumentScannerConfig.playServicesProblem(a)
                // A non-null string is the user-facing reason the scanner can't start, and null
                // lets the launch continue. Each early return must clear inFlight first.
                if (problem != null) {
                    inFlight.set(false)
                    currentOnError(problem)
                    return
                }
                // 스캐너를 여는 중 던진 예외는 사용자가 다시 시도할 수 있는 안내로 바꾼다.
                try {
                    // getStartScanIntent returns a Play services Task, which completes through one
                    // of the success, failure or cancel listeners. Each of those listeners clears
                    // inFlight.
                    scanner.getStartScanIntent(a)
                        .addOnSuccessListener { intentSender: IntentSender ->
                            // 스캐너 액티비티를 띄우지 못해도 강제종료되지 않도록 막는다.
                            try {
                                launcher.launch(IntentSenderRequest.Builder(intentSender).build())
                            } catch (_: Throwable) {
                                inFlight.set(false)
                                currentOnError("스캐너를 열지 못했어요. 잠시 후 다시 시도해 주세요.")
                            }
                        }
                        .addOnFailureListener { e ->
                            inFlight.set(false)
                            // classify sorts the exception into Cancelled, ModuleNotReady or
                            // Other. Cancelled is routed to onCancelled rather than treated as an
                            // error.
                            when (val classified = DocumentScannerConfig.classify(e)) {
                                ScanFailure.Cancelled -> currentOnCancelled()
                                is ScanFailure.ModuleNotReady -> {
                                    // 모듈 미설치였다면 설치를 (재)요청해 다음 실행을 준비한다.
                                    DocumentScannerConfig.requestModuleInstall(
                                        a.applicationContext,
                                        scanner,
                                    )
                                    currentOnError(classified.message)
                                }
                                is ScanFailure.Other -> currentOnError(classified.message)
                            }
                        }
                        .addOnCanceledListener {
                            inFlight.set(false)
                            currentOnCancelled()
                        }
                } catch (_: Throwable) {
                    // Catches synchronous throws from getStartScanIntent or from registering
                    // listeners. In that case no listener will ever run to clear the flag.
                    inFlight.set(false)
                    currentOnError("스캐너를 열지 못했어요. 잠시 후 다시 시도해 주세요.")
                }
            }
        }
    }
}

/** ContextWrapper 체인을 풀어 호스팅 액티비티를 찾는다. */
fun Context.findActivity(): Activity? {
    // Follows baseContext links until it reaches an Activity. A context that is neither an
    // Activity nor a ContextWrapper ends the chain and returns null.
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
