/*
 * Runs as a one-shot suspend block on a coroutine scope, calling dismiss only when canWrite is
 * false, and returns Unit without suspending. Each invoke builds a fresh instance through create,
 * carrying over canWrite and dismiss, and starts it at label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.briteto.babylog.cloud.food

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Effect body for the backfill dialog: closes the dialog when the
 * session cannot write.
 */
internal class DismissIfNotWritable(
    private val canWrite: Boolean,
    private val dismiss: () -> Unit,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var label = 0

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        `$result`.getOrThrow()
        if (!canWrite) dismiss()
        return Unit
    }

    override fun create(
        `value`: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> = DismissIfNotWritable(canWrite, dismiss, completion as Continuation<Any?>)

    /**
     * Running the fresh copy rather than this instance keeps each call's label at its starting
     * value.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as DismissIfNotWritable).invokeSuspend(Result.success(Unit))
}
