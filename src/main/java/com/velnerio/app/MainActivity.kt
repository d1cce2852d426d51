/*
 * Hosts the app's single Compose screen behind a splash screen. The splash stays up until
 * MainViewModel publishes a start destination and, when a server URL is configured, until the
 * container's server is no longer loading; then it fades out. Once a destination exists, the
 * content picks one of three roots based on whether a server is configured and whether the
 * container supplies an account feature. The view model is built from container services through a
 * factory, and its onOnboardingDone handler is passed down to either navigation root.
 */
package com.velnerio.app

import android.os.Bundle
import android.util.Log
import android.view.animation.DecelerateInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velnerio.app.navigation.FlexNavHost
import com.velnerio.app.server.ServerUnavailablePage
import com.velnerio.app.shell.ServerApp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexTheme

class MainActivity : ComponentActivity() {

  /**
   * Read from the application on every access rather than stored, so each use sees the container
   * the application currently holds.
   */
  private val container: AppContainer
    get() = (application as FlexApplication).container

  /**
   * Created lazily on first access. The factory only runs when no MainViewModel exists yet for
   * this activity, so a recreated activity reuses the existing instance and its start destination.
   */
  private val mainViewModel: MainViewModel by viewModels { mainViewModelFactory() }

  override fun onCreate(savedInstanceState: Bundle?) {
    // installSplashScreen has to run before super.onCreate for the splash to attach to this
    // activity.
    val splashScreen = installSplashScreen()
    super.onCreate(savedInstanceState)
    enableLightEdgeToEdge()

    // A blank base URL means the app runs without a backend server.
    val hasServer = BuildConfig.API_BASE_URL.isNotBlank()

    // Keep the splash up until the start destination is known and, when a server is configured,
    // until the server container has finished loading.
    splashScreen.setKeepOnScreenCondition {
      // This condition is polled while the splash is shown, so it reads current values directly.
      // For example, a known destination with a server that is still loading keeps the splash up.
      mainViewModel.startDestination.value == null ||
        (hasServer && container.server?.loading == true)
    }
    splashScreen.setOnExitAnimationListener { splashScreenProvider ->
      fadeOutSplash(splashScreenProvider)
    }

    setContent {
      FlexTheme(darkTheme = false) {
        val startDestination by mainViewModel.startDestination.collectAsStateWithLifecycle()

        Box(
          modifier = Modifier.fillMaxSize().background(FlexColors.grey100),
          contentAlignment = Alignment.TopStart,
        ) {
          // Copied into a local val so the null check smart-casts, which the delegated property
          // does not allow.
          val destination = startDestination
          if (destination != null) {
            val accountFeature = container.accountFeature
            // Branch order matters. The configured-but-missing case must be tested before the
            // plain null check, or an unreachable server would fall through into the local
            // navigation shell.
            when {
              // Server is configured but unreachable -> known placeholder, not crashed/blank.
              hasServer && accountFeature == null -> ServerUnavailablePage()
              // No server -> the local navigation shell.
              accountFeature == null -> {
                FlexNavHost(
                  container = container,
                  startDestination = destination,
                  onOnboardingDone = mainViewModel::onOnboardingDone,
                )
              }
              else ->
                accountFeature.Gate {
                  ServerApp(
                    container = container,
                    account = accountFeature,
                    startDestination = destination,
                    onOnboardingDone = mainViewModel::onOnboardingDone,
                  )
                }
            }
          }
        }
      }
    }
  }

  private fun enableLightEdgeToEdge() {
    // A transparent scrim with the light style on both bars lets content draw behind them while
    // keeping light-theme bar styling.
    val lightSystemBarScrim = android.graphics.Color.TRANSPARENT
    val systemBarStyle = SystemBarStyle.light(lightSystemBarScrim, lightSystemBarScrim)
    enableEdgeToEdge(
      statusBarStyle = systemBarStyle,
      navigationBarStyle = systemBarStyle,
    )
  }

  /**
   * Fades the whole splash out with a short alpha animation, then removes the provider.
   * If the provider's view can't be animated, logs and removes it anyway so the splash
   * always exits.
   */
  private fun fadeOutSplash(splashScreenProvider: SplashScreenViewProvider) {
    // The provider is removed in withEndAction, only after the SPLASH_FADE_MILLIS fade completes.
    try {
      splashScreenProvider.view
        .animate()
        .alpha(0f)
        .setDuration(SPLASH_FADE_MILLIS)
        .setInterpolator(DecelerateInterpolator())
        .withEndAction { splashScreenProvider.remove() }
        .start()
    } catch (e: RuntimeException) {
      Log.w(TAG, "Splash exit animation failed", e)
      splashScreenProvider.remove()
    }
  }

  private fun mainViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
    initializer {
      // startup is passed as a function reference, so warmUp runs only when the view model invokes
      // it, not while the factory builds it.
      MainViewModel(
        startup = container::warmUp,
        preferences = container.appPreferences,
        appScope = container.appScope,
      )
    }
  }

  private companion object {
    const val TAG = "MainActivity"
    const val SPLASH_FADE_MILLIS = 220L
  }
}
