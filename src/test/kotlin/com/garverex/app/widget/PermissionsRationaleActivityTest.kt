/*
 * Checks that both manifest entries Health Connect uses open PermissionsRationaleActivity, and
 * that its button starts MainActivity and finishes the rationale. The rule starts the rationale
 * activity before the test, and the intent lookups run against the package's own manifest.
 */
package com.garverex.app.widget

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garverex.app.MainActivity
import com.garverex.app.PermissionsRationaleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J14: Health Connect opens the rationale through either manifest entry; its button opens the app. */
@RunWith(RobolectricTestRunner::class)
class PermissionsRationaleActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<PermissionsRationaleActivity>()

    @Test
    fun healthConnectIntentsReachTheRationaleAndItsButtonOpensMainActivity() {
        val activity = compose.activity
        val pm = activity.packageManager
        val rationale = pm.queryIntentActivities(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(activity.packageName), 0
        ).single().activityInfo
        assertEquals(PermissionsRationaleActivity::class.java.name, rationale.name)
        // This entry is an alias: it names the rationale as its targetActivity and requires
        // START_VIEW_PERMISSION_USAGE from the caller.
        val usage = pm.queryIntentActivities(
            Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(activity.packageName), 0
        ).single().activityInfo
        assertEquals(PermissionsRationaleActivity::class.java.name, usage.targetActivity)
        assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", usage.permission)

        // The click starts MainActivity and then finishes the rationale screen.
        compose.onNodeWithText("Open Health Connect data screen").performClick()
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, MainActivity::class.java), started.component)
        assertTrue(activity.isFinishing)
    }
}
