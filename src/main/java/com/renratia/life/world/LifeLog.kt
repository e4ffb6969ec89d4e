package com.renratia.life.world

import com.renratia.Logging

/**
 * Forwards to Logging.log. The TAG parameter shadows the top-level constant.
 */
fun log(TAG:String, message:String) {
    Logging.log(TAG, message)
}
