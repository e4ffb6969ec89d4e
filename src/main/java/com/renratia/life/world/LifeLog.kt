/*
 * Gives this package a short log function that forwards to Logging.log.
 */
package com.renratia.life.world

import com.renratia.Logging

/**
 * Forwards to Logging.log.
 */
fun log(tag:String, message:String) {
    Logging.log(tag, message)
}
