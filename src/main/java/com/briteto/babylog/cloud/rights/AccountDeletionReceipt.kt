package com.briteto.babylog.cloud.rights

/** The ticket plus whether local cleanup finished. */
data class AccountDeletionReceipt(
    val ticket: AccountDeletionTicket,
    val cleanupComplete: Boolean,
    // Whether the ticket was saved to the ticket store.
    val ticketSaved: Boolean,
)
