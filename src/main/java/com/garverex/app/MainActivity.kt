package com.garverex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * The app's one screen host: the launcher, the widget, the lock-screen notification and the
 * reminders open it, and the browser returns here from the CRS platform approval.
 */
class MainActivity : ComponentActivity() {

    private val container get() = (application as GarveRexApplication).appContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = OnCreateContent(container)
        setContent { content() }
        // A redirect is handled once; a recreated activity gets its intent again.
        if (savedInstanceState == null) {
            handleCrsPlatformRedirect(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCrsPlatformRedirect(intent)
    }

    // garverex://oauth/crs?code=...&state=... : the repository checks the state, exchanges the code
    // and records the outcome in the CRS platform sync state the Settings card shows.
    private fun handleCrsPlatformRedirect(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        lifecycleScope.launch {
            container.repository.completeCrsPlatformAuthorization(uri.toString())
        }
    }

    companion object {
        fun createLauncherIntent(context: Context, configure: Intent.() -> Unit = {}): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .apply(configure)
    }
}
