/*
 * Request value passed to a transport; toString hides its path, headers and body.
 */
package com.briteto.babylog.cloud.network

class HttpCall(val method: String, val path: String, val headers: Map<String, String> = emptyMap(), val body: String? = null) {
    override fun toString(): String = "HttpCall(method=$method, contents=redacted)"
}
