/*
 * Robolectric tests of WorldNativeBridge, through which the game reaches other installed life
 * apps. installLifeApp fakes such an app: it installs a package with one signer, registers a
 * LifeContentProvider under the app's authority bound to a LifeApp context with its own package
 * name and preferences, and stores the app's platform. The tests check which apps appStatus
 * reports, that simple redeems register them, that register runs once, that tokens are shared only
 * with apps signed like the world app, and that launchRedeem waits for the activity result over
 * EventBus.
 */
package com.renratia.life.world

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import com.renratia.TocaConfiguration
import lifeserver.LifeServer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Another life app: its own package name and preferences, with this plug-in's provider. */
class LifeApp(base: Context, private val name: String) : ContextWrapper(base) {
    /**
     * Code that asks this context for its package name, such as the provider, sees the other app.
     */
    override fun getPackageName() = name
    /**
     * Prefixing the file name keeps each fake app's preferences apart from the world app's inside
     * the single Robolectric application.
     */
    override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name.$file", mode)
}

/**
 * platform defaults to GooglePlay, which makes the app a launch redeem.
 */
fun installLifeApp(context: Context, name: String, signer: String, platform: String = "GooglePlay"): Context {
    val provider = ProviderInfo().apply {
        authority = "$name.LifeContentProvider"
        packageName = name
        this.name = LifeContentProvider::class.java.name
    }
    // The installed package, with its provider and signature, is what lets the bridge find the app
    // and compare its signer.
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
        providers = arrayOf(provider)
        signatures = arrayOf(Signature(signer))
    })
    val app = LifeApp(context, name)
    // attachInfo gives the provider the LifeApp context, so it works on that app's preferences;
    // registering the authority sends resolver calls for it to this provider.
    ShadowContentResolver.registerProviderInternal(provider.authority, LifeContentProvider().apply { attachInfo(app, provider) })
    // Written directly to the preferences that the provider's redeem answer reads.
    getLifePrefs(app).edit().putString(PREFS_PLATFORM_KEY, platform).commit()
    return app
}

@RunWith(RobolectricTestRunner::class)
class WorldNativeBridgeTest {
    private lateinit var world: WorldActivity
    private val prefs get() = getLifePrefs(world)

    @Before
    fun createWorld() {
        LifeServer.start()
        world = Robolectric.buildActivity(WorldActivity::class.java).setup().get()
        // Signing the world app with aa makes apps installed with aa count as the same signer, and
        // bb as foreign.
        shadowOf(world.packageManager).getInternalMutablePackageInfo(world.packageName).signatures = arrayOf(Signature("aa"))
        // Its own stored GooglePlay platform makes the world app a launch app.
        prefs.edit().putString(PREFS_PLATFORM_KEY, "GooglePlay").commit()
    }

    @Test
    fun appStatusOfInstalledAppsOnly() {
        installLifeApp(world, "com.example.kindle", "aa", "Kindle")
        // The missing package is dropped rather than reported, leaving two keys; blank input gives
        // an empty object.
        val status = JSONObject(WorldNativeBridge.appStatus("""["${world.packageName}", "com.example.kindle", "com.example.missing"]"""))
        assertEquals(2, status.length())
        assertEquals("launch", status.getString(world.packageName))
        assertEquals("simple", status.getString("com.example.kindle"))
        assertEquals("{}", WorldNativeBridge.appStatus(""))
    }

    @Test
    fun simpleRedeemRegistersThatApp() {
        val other = installLifeApp(world, "com.example.kindle", "aa", "Kindle")
        // simpleRedeem registers the target through its provider; a package that is not installed
        // gives false.
        assertTrue(WorldNativeBridge.simpleRedeem("com.example.kindle"))
        assertTrue(getLifePrefs(other).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        assertFalse(WorldNativeBridge.simpleRedeem("com.example.missing"))
    }

    @Test
    fun redeemAllSimpleRedeemsRegistersOnlySimpleOnes() {
        val other = installLifeApp(world, "com.example.kindle", "aa", "Kindle")
        // Only the Kindle app, a simple redeem, is registered; the world app, a launch redeem,
        // stays unregistered.
        WorldNativeBridge.redeemAllSimpleRedeems()
        assertTrue(getLifePrefs(other).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        assertFalse(prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
    }

    @Test
    fun registerOnceThenSkips() {
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay
        // register works in the background, so the test polls for the flag.
        WorldNativeBridge.register()
        waitFor { prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false) }
        assertTrue(prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false))

        // Once registered, a second call leaves the token alone: a stale token survives 300 ms.
        prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        WorldNativeBridge.register()
        Thread.sleep(300)
        assertEquals("stale", prefs.getString(LIFE_SERVER_TOKEN_KEY, ""))
    }

    @Test
    fun getTokenOwnFirstElseSameSignerLifeApp() {
        getLifePrefs(installLifeApp(world, "com.example.foreign", "bb")).edit().putString(LIFE_SERVER_TOKEN_KEY, "planted").commit()
        // A foreign-signed app's token is ignored, so nothing is found.
        assertEquals("", WorldNativeBridge.getToken())
        getLifePrefs(installLifeApp(world, "com.example.other", "aa")).edit().putString(LIFE_SERVER_TOKEN_KEY, "theirs").commit()
        // Without a token of its own, the world app takes one from a same-signer app.
        assertEquals("theirs", WorldNativeBridge.getToken())
        prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, "mine").commit()
        // Its own token wins over the other app's.
        assertEquals("mine", WorldNativeBridge.getToken())
    }

    @Test
    fun setTokenPropagatesToSameSignerOnly() {
        val same = installLifeApp(world, "com.example.same", "aa")
        val foreign = installLifeApp(world, "com.example.foreign", "bb")
        // The token reaches the world app and the app with the same signer, but not the one signed
        // bb.
        WorldNativeBridge.setToken("new")
        assertEquals("new", prefs.getString(LIFE_SERVER_TOKEN_KEY, ""))
        assertEquals("new", getLifePrefs(same).getString(LIFE_SERVER_TOKEN_KEY, ""))
        assertEquals("", getLifePrefs(foreign).getString(LIFE_SERVER_TOKEN_KEY, ""))
    }

    @Test
    fun launchRedeemResultReachesBridge() {
        TocaConfiguration.platform = TocaConfiguration.Platform.Other
        // launchRedeem starts the redeem with request code 100 and stays registered on EventBus
        // until the result arrives; after receiveResult it has unregistered.
        WorldNativeBridge.launchRedeem(world.packageName)
        val started = shadowOf(world).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertTrue(EventBus.getDefault().isRegistered(WorldNativeBridge))

        val redeem = Robolectric.buildActivity(StandaloneRedeemActivity::class.java, started.intent).setup().get()
        assertEquals("failed", awaitStatus(redeem))
        shadowOf(world).receiveResult(started.intent, shadowOf(redeem).resultCode, shadowOf(redeem).resultIntent)
        assertFalse(EventBus.getDefault().isRegistered(WorldNativeBridge))
    }
}
