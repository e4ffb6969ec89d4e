/*
 * Event types passed over EventBus from the world activity to code that is not an activity.
 */
package com.renratia.events

object Events {
    /** Posted on EventBus by the world app's activity from its onActivityResult. */
    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int)
}
