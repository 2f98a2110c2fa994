/*
 * A second key function that yields null for any argument.
 */
package com.briteto.babylog.cloud.ui

private object TogetherTimelineNullKeyB : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
