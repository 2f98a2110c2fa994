/*
 * Ignores whatever value it is given and always returns null.
 */
package com.briteto.babylog.cloud.ui

private object NoItemKeyTwo : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
