/*
 * Robolectric tests of licensing: which answer WorldLicenseListener.checkLicense gives its
 * callback on each platform, and how RenraTiaPolicy keeps its decision across instances through
 * its preferences.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Context
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.Policy
import com.renratia.TocaConfiguration
import com.renratia.TocaConfiguration.Platform
import com.renratia.licensing.RenraTiaPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorldLicenseListenerTest {

    private fun checkOn(platform: Platform): Boolean? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TocaConfiguration.platform = platform
        var result: Boolean? = null
        // result is read as soon as this returns, so null would mean the callback did not run
        // synchronously.
        WorldLicenseListener(activity).checkLicense { result = it }
        return result
    }

    @Test
    fun licensedOnlyOnKindle() {
        assertEquals(true, checkOn(Platform.Kindle))
        assertEquals(false, checkOn(Platform.GooglePlay))
        assertEquals(false, checkOn(Platform.Other))
    }

    @Test
    fun policyAllowsOnlyAfterKeptLicensedResponse() {
        val context: Context = RuntimeEnvironment.getApplication()
        val obfuscator = AESObfuscator(WorldLicenseListener.SALT, context.packageName, "device")
        val policy = RenraTiaPolicy(context, obfuscator)
        // Fresh preferences hold nothing, which reads as RETRY and is denied.
        assertFalse(policy.allowAccess())
        policy.processServerResponse(Policy.LICENSED, null)
        assertTrue(policy.allowAccess())
        // A new instance reads back the persisted LICENSED.
        assertTrue(RenraTiaPolicy(context, obfuscator).allowAccess())

        // A later NOT_LICENSED overwrites the stored value for current and new instances alike.
        policy.processServerResponse(Policy.NOT_LICENSED, null)
        assertFalse(policy.allowAccess())
        assertFalse(RenraTiaPolicy(context, obfuscator).allowAccess())
    }
}
