/*
 * Robolectric tests that start StandaloneRedeemActivity on a chosen platform and wait for it to
 * finish with a status. A refused Google Play licence and the Other platform both give failed,
 * while Kindle registers the plug-in in the cloud and gives ok. The shared helpers below poll for
 * an activity that finishes from a background thread and read its result.
 */
package com.renratia.life.world

import android.app.Activity
import android.view.View
import com.renratia.TocaConfiguration
import com.renratia.TocaConfiguration.Platform
import com.renratia.plugins.jarfilereader.R
import lifeserver.LifeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneRedeemActivityTest {

    /**
     * Sets the platform directly, runs the activity through create, start and resume, checks that
     * sticky immersive mode is on, and returns the activity's status.
     */
    private fun statusOn(platform: Platform?): String? {
        // init keeps the first platform it read; the shipped one is the resource's
        TocaConfiguration.platform = platform ?: Platform.valueOf(RuntimeEnvironment.getApplication().getString(R.string.platform))
        val activity = Robolectric.buildActivity(StandaloneRedeemActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        return awaitStatus(activity)
    }

    @Test
    fun shippedGooglePlayLicenceRefusedGivesFailed() {
        // The shipped platform's licence check is refused, so the activity reports failed.
        assertEquals("failed", statusOn(null))
    }

    @Test
    fun kindleRegistersInCloudAndGivesOk() {
        LifeServer.start()
        assertEquals("ok", statusOn(Platform.Kindle))
        val prefs = getLifePrefs(RuntimeEnvironment.getApplication())
        assertTrue(prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        // The product recorded is the package of the R class imported above, not a name passed in
        // by the test.
        assertEquals(setOf("com.renratia.plugins.jarfilereader"), LifeServer.products[prefs.getString(LIFE_SERVER_TOKEN_KEY, "")])
    }

    @Test
    fun otherPlatformGivesFailed() {
        assertEquals("failed", statusOn(Platform.Other))
    }
}

/** Waits for an activity that finishes from a background thread; returns its "status" extra. */
fun awaitStatus(activity: Activity): String? {
    waitFor { activity.isFinishing }
    // Result code 200 comes with every outcome, failed included, so only the status extra tells
    // them apart.
    assertEquals(200, shadowOf(activity).resultCode)
    return shadowOf(activity).resultIntent.getStringExtra("status")
}

fun waitFor(condition: () -> Boolean) {
    // After ten seconds it returns without failing, and the caller's assertions then report the
    // timeout.
    val deadline = System.currentTimeMillis() + 10000
    // Checks every 20 ms.
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}
