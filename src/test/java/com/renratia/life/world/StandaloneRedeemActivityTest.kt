package com.renratia.life.world

import android.app.Activity
import com.renratia.TocaConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneRedeemActivityTest {

    @Test
    fun googlePlayLicenceRefusedGivesFailed() {
        val activity = Robolectric.buildActivity(StandaloneRedeemActivity::class.java).setup().get()
        assertEquals(TocaConfiguration.Platform.GooglePlay, TocaConfiguration.platform)
        assertEquals("failed", awaitStatus(activity))
    }
}

/** Waits for an activity that finishes from a background thread; returns its "status" extra. */
fun awaitStatus(activity: Activity): String? {
    val deadline = System.currentTimeMillis() + 10000
    while (!activity.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(200, shadowOf(activity).resultCode)
    return shadowOf(activity).resultIntent.getStringExtra("status")
}
