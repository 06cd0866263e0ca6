/*
 * Hosts the whole Compose UI behind two onboarding gates. On creation it asks for notification
 * permission on Android 13 and later and tints the status bar. It then shows the agreement until
 * it is accepted, then sign-up, and finally the main scaffold driven by the shared view model.
 * Both gate flags start from settings and are mirrored into Compose state, so accepting or
 * completing a step recomposes straight to the next screen.
 */
package com.cyvivan.poster

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.ui.AgreementScreen
import com.cyvivan.poster.ui.MainViewModel
import com.cyvivan.poster.ui.SignUpScreen
import com.cyvivan.poster.ui.theme.BrandTeal
import com.cyvivan.poster.ui.theme.MetroTheme

class MainActivity : ComponentActivity() {
    /**
     * This is an activity-scoped view model, so it survives configuration changes, unlike the
     * remembered gate flags below.
     */
    private val vm: MainViewModel by viewModels()
    private val settings by lazy { Settings(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for notification permission (Android 13+)
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted or not */ }
        // The permission result is ignored, and the app carries on whether or not permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Teal status bar with light icons
        window.statusBarColor = BrandTeal.toArgb()
        // Setting this to false gives light status bar icons, which stay readable on the teal
        // background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        setContent {
            MetroTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // These flags are read from settings only on first composition, and when the
                    // activity is recreated, remember starts over and reads them again.
                    var agreementAccepted by remember { mutableStateOf(settings.agreementAccepted) }
                    var signedUp by remember { mutableStateOf(settings.signedUp) }
                    when {
                        !agreementAccepted -> AgreementScreen(
                            onAccept = { settings.agreementAccepted = true; agreementAccepted = true },
                            onDecline = { finish() }
                        )
                        !signedUp -> SignUpScreen(onComplete = { signedUp = true })
                        else -> AppScaffold(vm)
                    }
                }
            }
        }
    }
}
