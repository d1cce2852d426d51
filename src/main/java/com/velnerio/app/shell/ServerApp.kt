/*
 * Builds the signed-in app shell. ServerApp waits until auth reports a signed-in user and the
 * container's data owner equals that user's id, then hands off to SignedInShell. SignedInShell
 * creates a ShellController for that user and starts it. It polls badges while the screen is
 * started, refreshes when roles or permissions change, and gives the subtree a per-account
 * ViewModel store owner. The controller's state then picks a loading placeholder, a failure view
 * with retry, or the nav host for the current mode.
 */
package com.velnerio.app.shell

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.app.AppContainer
import com.velnerio.app.navigation.FlexNavHost
import com.velnerio.app.navigation.StartDestination
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexLoading
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.account.AccountFeature

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delay between badge polls. A poll also runs at once each time the lifecycle reaches STARTED.
 */
private const val BADGE_POLL_MILLIS = 30_000L

@Composable
fun ServerApp(
    container: AppContainer,
    account: AccountFeature,
    startDestination: StartDestination,
    onOnboardingDone: () -> Unit,
) {
    val authState by account.auth.state.collectAsStateWithLifecycle()
    // For any state other than SignedIn, nothing is drawn.
    val user = (authState as? AuthState.SignedIn)?.user ?: return
    val dataOwner by container.dataOwner.collectAsStateWithLifecycle()
    // Shows loading until the container's data owner matches this user, so the shell is not built
    // while data belongs to another id.
    if (dataOwner != user.id) {
        ShellPlaceholder { FlexLoading() }
        return
    }

    // Keying on the user id drops all remembered state (controller, signature, store owner) when
    // the account changes.
    key(user.id) {
        SignedInShell(container, user, startDestination, onOnboardingDone)
    }
}

@Composable
private fun SignedInShell(
    container: AppContainer,
    user: User,
    startDestination: StartDestination,
    onOnboardingDone: () -> Unit,
) {
    val server = container.server ?: return
    val scope = rememberCoroutineScope()
    // The scope comes from rememberCoroutineScope, so the controller's coroutines are cancelled
    // when this shell leaves composition.
    val controller = remember(user.id) {
        ShellController(
            server = server.client,
            store = container.shellStore,
            scope = scope,
            userId = user.id,
        )
    }
    LaunchedEffect(controller) { controller.start() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This callback is not suspending, so the visible hook runs in a launched coroutine.
        scope.launch { container.onAppVisible() }
    }

    // A change of roles or permissions refreshes the shell.
    val permissionsSignature = remember(user.roles, user.permissions) {
        // Sorting makes the signature ignore order. For example, roles [b, a] with permissions [x]
        // give the list [a, b, |, x].
        user.roles.sorted() + "|" + user.permissions.sorted()
    }
    // Seeded with the first signature, so the first composition does not trigger a refresh. Only
    // later changes do.
    val lastSignature = remember(controller) { mutableStateOf(permissionsSignature) }
    LaunchedEffect(controller, permissionsSignature) {
        if (permissionsSignature != lastSignature.value) {
            lastSignature.value = permissionsSignature
            controller.refresh()
        }
    }

    // Polls badges while the lifecycle is at least STARTED.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(controller, lifecycleOwner) {
        // The block is cancelled when the lifecycle drops below STARTED and restarted on return,
        // so polling pauses in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            controller.pollBadges()
            while (true) {
                delay(BADGE_POLL_MILLIS)
                controller.pollBadges()
            }
        }
    }

    // Per-account ViewModel store owner, released when the shell leaves
    // unless the activity is only changing its configuration.
    val stores = viewModel { AccountViewModelStores() }
    val accountStoreOwner = remember(user.id) { stores.ownerFor(user.id) }
    // May be null if no Activity is found in the context chain. In that case the store is always
    // released on dispose.
    val activity = findActivity(LocalContext.current)
    DisposableEffect(user.id) {
        onDispose {
            // On a configuration change the stores survive, so the account's ViewModels outlive
            // the recreated activity.
            if (activity == null || !activity.isChangingConfigurations) {
                stores.release(user.id)
            }
        }
    }

    val state by controller.state.collectAsStateWithLifecycle()
    CompositionLocalProvider(
        LocalViewModelStoreOwner provides accountStoreOwner,
    ) {
        when (val s = state) {
            ShellState.Loading -> ShellPlaceholder { FlexLoading() }
            is ShellState.Failed -> ShellPlaceholder {
                // Retry reuses refresh, the same path a permission change takes.
                FlexFailureView(s.failure, onRetry = controller::refresh)
            }
            is ShellState.Ready -> {
                // Keyed on the mode so the nav host restarts when the mode
                // or its tabs change.
                key(s.mode.key, s.mode.tabs) {
                    // Runs setMode once per mode key inside this key block. A change of tabs alone
                    // restarts the block and calls it again.
                    remember(s.mode.key) {
                        container.setMode(s.mode.key)
                    }
                    FlexNavHost(
                        container = container,
                        startDestination = startDestination,
                        onOnboardingDone = onOnboardingDone,
                        shell = ShellHost(state = s, controller = controller),
                    )
                }
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers via baseContext until it reaches an Activity. It returns null when
 * the chain ends on a plain Context.
 */
private tailrec fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

@Composable
private fun ShellPlaceholder(content: @Composable () -> Unit) {
    // Full-screen grey backdrop, padded for the system bars, limited to the content width, with
    // content at the top start.
    Box(
        Modifier
            .fillMaxSize()
            .background(FlexColors.grey100)
            .padding(FlexWindowInsets.systemBars.asPaddingValues())
            .contentMaxWidth()
            .padding(horizontal = FlexV3.screenGutter, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
