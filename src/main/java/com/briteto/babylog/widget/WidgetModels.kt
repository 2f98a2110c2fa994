/*
 * Turns any string into its SHA-256 digest, written as 64 lowercase hex characters.
 */
package com.briteto.babylog.widget

import java.security.MessageDigest

fun widgetHash(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray())
    .joinToString("") { byte -> "%02x".format(byte) }
