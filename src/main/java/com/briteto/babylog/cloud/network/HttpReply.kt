/*
 * Transport response value whose toString shows only the status code.
 */
package com.briteto.babylog.cloud.network

class HttpReply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap()) {
    override fun toString(): String = "HttpReply(status=$status, contents=redacted)"
}
