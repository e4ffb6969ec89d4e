/*
 * Robolectric tests of this package's life-server helpers, run against the in-process LifeServer,
 * which the @Before method starts: token requests, cloud registration, platform choice and
 * reachability. Each test gets a fresh application, so the life preferences start empty, but
 * LifeServer.products keeps the accounts made by earlier tests. prefs is a getter, so every read
 * fetches the preferences again from the current context.
 */
package com.renratia.life.world

import android.content.Context
import android.net.ConnectivityManager
import com.renratia.TocaConfiguration
import com.renratia.TocaConfiguration.Platform
import lifeserver.LifeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = getLifePrefs(context)

    @Before
    fun startServer() {
        LifeServer.start()
    }

    @Test
    fun requestTokenPrefersStoredThenMakesAccount() {
        // With nothing stored, the call creates an account on the server, so the token must be a
        // key of products, and the call saves it.
        val token = requestToken(context)
        assertTrue(LifeServer.products.containsKey(token))
        assertEquals(token, prefs.getString(LIFE_SERVER_TOKEN_KEY, ""))
        // A second call returns the saved token instead of making another account.
        assertEquals(token, requestToken(context))

        // forceRefresh makes a new account even though a token is stored, and replaces the stored
        // one.
        val refreshed = requestToken(context, forceRefresh = true)
        assertNotEquals(token, refreshed)
        assertEquals(refreshed, prefs.getString(LIFE_SERVER_TOKEN_KEY, ""))
    }

    @Test
    fun registerInCloudSetsRegisteredFlag() {
        assertTrue(registerInCloud(context))
        assertTrue(prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        // Without a bundle argument, the product recorded is the app's own package name.
        assertEquals(setOf(context.packageName), LifeServer.products[prefs.getString(LIFE_SERVER_TOKEN_KEY, "")])
    }

    @Test
    fun registerInCloudRefreshesStaleTokenAndRetriesOnlyWhenAsked() {
        // The server answers 401 for a token it never issued; without retryOnUnauthorized,
        // registerInCloud returns false but still swaps the stale token for a fresh one.
        prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        assertFalse(registerInCloud(context))
        assertNotEquals("stale", prefs.getString(LIFE_SERVER_TOKEN_KEY, ""))

        prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        // With retry, the refreshed token is used for a second attempt, which succeeds and records
        // the given bundle id instead of the package name.
        assertTrue(registerInCloud(context, "other.bundle", retryOnUnauthorized = true))
        assertEquals(setOf("other.bundle"), LifeServer.products[prefs.getString(LIFE_SERVER_TOKEN_KEY, "")])
    }

    @Test
    fun currentPlatformPrefersValidStoredName() {
        TocaConfiguration.platform = Platform.GooglePlay
        // A valid stored name wins over the configured platform.
        prefs.edit().putString(PREFS_PLATFORM_KEY, "Kindle").commit()
        assertEquals(Platform.Kindle, getCurrentPlatform(context))

        // A name that is not a Platform falls back to TocaConfiguration.platform, and that name
        // then overwrites the stored one.
        prefs.edit().putString(PREFS_PLATFORM_KEY, "Nokia").commit()
        assertEquals(Platform.GooglePlay, getCurrentPlatform(context))
        assertEquals("GooglePlay", prefs.getString(PREFS_PLATFORM_KEY, ""))
    }

    @Test
    fun lifeServerReachableNeedsActiveNetwork() {
        assertTrue(isLifeServerReachable(context))
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric reports an active network by default; removing it must make the check fail.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(isLifeServerReachable(context))
    }
}
