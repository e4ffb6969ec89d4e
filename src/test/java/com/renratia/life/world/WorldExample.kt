/*
 * Drives WorldNativeBridge end to end on a Robolectric WorldActivity, with LifeServer running, and
 * prints the results instead of asserting them. For launchRedeem the test itself replays the
 * started intent into a StandaloneRedeemActivity and feeds its result back to the world activity,
 * which posts the event the bridge waits for.
 */
package com.renratia.life.world

import lifeserver.LifeServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, left out of the default test run: plays the game engine's part, calling
 * what the game's scripts call, and prints each result. Run it with: mvn -B test -Dtest=WorldExample
 */
@RunWith(RobolectricTestRunner::class)
class WorldExample {
    @Test
    fun playTheEngine() {
        LifeServer.start()
        // setup runs onCreate, which makes this the engine's current activity and loads the
        // platform.
        val world = Robolectric.buildActivity(WorldActivity::class.java).setup().get()
        val bundleId = world.packageName

        // The missing package is left out of the returned JSON, as WorldNativeBridgeTest checks.
        println("appStatus: " + WorldNativeBridge.appStatus("""["$bundleId", "com.example.missing"]"""))
        println("simpleRedeem: " + WorldNativeBridge.simpleRedeem(bundleId))

        WorldNativeBridge.launchRedeem(bundleId)
        val started = shadowOf(world).nextStartedActivityForResult
        val redeem = Robolectric.buildActivity(StandaloneRedeemActivity::class.java, started.intent).setup().get()
        println("launchRedeem: status " + awaitStatus(redeem))
        // receiveResult reaches WorldActivity.onActivityResult, which posts the event that ends
        // the bridge's wait.
        shadowOf(world).receiveResult(started.intent, shadowOf(redeem).resultCode, shadowOf(redeem).resultIntent)

        WorldNativeBridge.register()
        println("register: registered " + getLifePrefs(world).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        WorldNativeBridge.redeemAllSimpleRedeems()
        println("redeemAllSimpleRedeems: appStatus now " + WorldNativeBridge.appStatus("""["$bundleId"]"""))
        // setToken also writes to life apps with the same signer, and getToken prefers the world
        // app's own token.
        WorldNativeBridge.setToken("token-from-the-game")
        println("getToken: " + WorldNativeBridge.getToken())
    }
}
