package com.briteto.babylog.telemetry.ui

/** Imperative handle installed by [telemetryEntry]. */
class TelemetryEntryHandle internal constructor(
  private val tracker: EntryVisitTracker,
  private val eligible: () -> Boolean,
  private val attachments: EntryAttachmentOwner = EntryAttachmentOwner(),
) {
  private var attachment: Any? = null
  private var shown = false

  fun attach(owner: Any) {
    // Re-attaching the same owner keeps the current visit. Only a new
    // owner starts over with a fresh continuous-visibility visit.
    if (attachment !== owner) {
      attachment = owner
      shown = false
      attachments.claim(owner)
      tracker.visible(false)
    }
  }

  fun visibility(owner: Any, visible: Boolean) {
    // Ignores callbacks from a stale owner, or from one whose claim another handle took over.
    if (attachment !== owner || !attachments.owns(owner)) return
    shown = visible
    // Eligibility is checked on every visibility change.
    tracker.visible(visible && eligible())
  }

  fun detach(owner: Any) {
    if (attachment !== owner) return
    attachment = null
    shown = false
    tracker.visible(false)
    attachments.release(owner)
  }

  fun refresh() {
    val owner = attachment
    // Rebuilds visibility from the last reported state; a missing or displaced owner ends the
    // visit.
    tracker.visible(shown && owner != null && attachments.owns(owner) && eligible())
  }

  fun suspendVisit() {
    tracker.visible(false)
  }

  fun click() {
    // Refreshing first opens a visit if one is due, since click() counts only within an open
    // visit.
    refresh()
    if (eligible()) tracker.click()
  }
}
