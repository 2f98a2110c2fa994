/*
 * Maps every item, including null, to a null key.
 */
package com.briteto.babylog.cloud.growth

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
