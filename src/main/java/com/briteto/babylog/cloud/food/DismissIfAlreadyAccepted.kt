/*
 * Runs as a one-shot suspend block on a coroutine scope, calling dismiss when alreadyAccepted is
 * true and returning Unit without ever suspending. invoke goes through create to get a fresh
 * instance bound to the caller's continuation, then runs invokeSuspend at once with a success
 * result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.briteto.babylog.cloud.food

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Effect body for the backfill dialog: closes the dialog once it was already accepted. */
internal class DismissIfAlreadyAccepted(
    private val alreadyAccepted: Boolean,
    private val dismiss: () -> Unit,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var label = 0

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        // A failed result is rethrown here, so dismiss is not reached.
        `$result`.getOrThrow()
        if (alreadyAccepted) dismiss()
        return Unit
    }

    override fun create(
        `value`: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> = DismissIfAlreadyAccepted(alreadyAccepted, dismiss, completion as Continuation<Any?>)

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as DismissIfAlreadyAccepted).invokeSuspend(Result.success(Unit))
}
