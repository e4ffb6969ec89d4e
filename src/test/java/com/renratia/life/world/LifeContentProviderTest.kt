/*
 * Robolectric tests of LifeContentProvider through the app's ContentResolver. Each path under the
 * provider's authority is queried as a cursor whose first column in the first row is the answer,
 * and some paths accept updates. The tests cover stored values and reset, the redeem mode chosen
 * from the registration flag and then the platform, cloud registration, how the device value is
 * kept, and unknown paths.
 */
package com.renratia.life.world

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Settings
import lifeserver.LifeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifeContentProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = getLifePrefs(context)

    /**
     * The authority is the package name followed by .LifeContentProvider, the same form
     * installLifeApp registers for other apps.
     */
    private fun uri(path: String) = Uri.parse("content://${context.packageName}.LifeContentProvider/$path")

    private fun query(path: String): String {
        // ContentResolver.query returns null when no provider answers, hence !!; use closes the
        // cursor after reading.
        context.contentResolver.query(uri(path), null, null, null, null)!!.use {
            it.moveToFirst()
            return it.getString(0)
        }
    }

    /**
     * The apps path is written under the accountid column; every other path uses its own name as
     * the column.
     */
    private fun update(path: String, value: String) =
            context.contentResolver.update(uri(path), ContentValues().apply { put(if (path == "apps") "accountid" else path, value) }, null, null)

    @Test
    fun updatesAreReadBackAndResetClearsThem() {
        assertEquals(1, update("apps", "account-1"))
        assertEquals(1, update("token", "token-1"))
        assertEquals(1, update("device", "device-1"))
        // An empty value counts 0 rows, and the earlier token-1 is still read back below.
        assertEquals(0, update("token", ""))
        assertEquals("account-1", query("apps"))
        assertEquals("token-1", query("token"))
        assertEquals("device-1", query("device"))
        assertEquals("1.0", query("version"))

        prefs.edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).commit()
        // reset answers Ok, empties apps, token and the stored device value, and clears the
        // registered flag.
        assertEquals("Ok", query("reset"))
        assertEquals("", query("apps"))
        assertEquals("", query("token"))
        assertEquals("", prefs.getString(LIFE_SERVER_DEVICEID, ""))
        assertFalse(prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, true))
    }

    @Test
    fun redeemFollowsRegisteredFlagThenPlatform() {
        prefs.edit().putString(PREFS_PLATFORM_KEY, "GooglePlay").commit()
        // While unregistered, the answer follows the stored platform: GooglePlay gives launch,
        // Kindle simple and Other false; once the flag is set, the answer is registered whatever
        // the platform.
        assertEquals("launch", query("redeem"))
        prefs.edit().putString(PREFS_PLATFORM_KEY, "Kindle").commit()
        assertEquals("simple", query("redeem"))
        prefs.edit().putString(PREFS_PLATFORM_KEY, "Other").commit()
        assertEquals("false", query("redeem"))
        prefs.edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).commit()
        assertEquals("registered", query("redeem"))
    }

    @Test
    fun registerRegistersInCloud() {
        LifeServer.start()
        // register needs the server running; on success it answers 1 and sets the flag, which
        // redeem then reports.
        assertEquals("1", query("register"))
        assertEquals("registered", query("redeem"))
    }

    @Test
    fun deviceIsObscuredAndStored() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // The value derived from ANDROID_ID is also stored; after ANDROID_ID changes, the stored
        // value is still returned.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", query("device"))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", prefs.getString(LIFE_SERVER_DEVICEID, ""))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "other")
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", query("device"))
    }

    /**
     * A path the provider does not know throws IllegalArgumentException out of query.
     */
    @Test(expected = IllegalArgumentException::class)
    fun unknownPathThrows() {
        query("unknown")
    }
}
