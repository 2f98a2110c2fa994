/*
 * One suspending call that turns an HttpCall into an HttpReply.
 */
package com.briteto.babylog.cloud.network

interface HttpTransport { suspend fun execute(call: HttpCall): HttpReply }
