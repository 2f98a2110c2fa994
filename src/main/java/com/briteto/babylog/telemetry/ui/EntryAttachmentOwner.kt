/*
 * Holds the most recently claimed owner, compared by identity, and release clears it only if that
 * same owner still holds it.
 */
package com.briteto.babylog.telemetry.ui

internal class EntryAttachmentOwner {
  private var current: Any? = null

  fun claim(owner: Any) {
    current = owner
  }

  fun owns(owner: Any): Boolean = current === owner

  fun release(owner: Any) {
    if (owns(owner)) {
      current = null
    }
  }
}
