/*
 * Abstracts how the current AndroidRelease is obtained; fetch suspends, so it must be called from
 * a coroutine.
 */
package com.briteto.babylog.updates

interface AndroidReleaseSource {
    suspend fun fetch(): AndroidRelease
}
