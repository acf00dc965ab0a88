/*
 * Shows the Health Connect permissions rationale full screen in the app theme, following the
 * system dark setting. Its one action opens the main launcher screen and then closes this
 * activity.
 */
package com.garverex.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.garverex.app.domain.model.ThemeMode
import com.garverex.app.ui.theme.GarveRexTheme

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GarveRexTheme(themeMode = ThemeMode.SYSTEM, darkTheme = isSystemInDarkTheme()) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Calling finish() after startActivity takes the rationale off the back stack,
                    // so Back from the main screen does not return here.
                    PermissionsRationaleContent(
                        onOpenGarveRex = {
                            startActivity(MainActivity.createLauncherIntent(this))
                            finish()
                        },
                    )
                }
            }
        }
    }
}
