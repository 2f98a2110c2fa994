/*
 * Reads, writes and clears at most one stored deletion ticket.
 */
package com.briteto.babylog.cloud.rights

interface DeletionTicketStore {
    fun read(): AccountDeletionTicket?
    fun write(ticket: AccountDeletionTicket)
    fun clear()
}
