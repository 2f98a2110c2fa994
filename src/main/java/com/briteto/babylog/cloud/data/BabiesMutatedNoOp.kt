package com.briteto.babylog.cloud.data

/** Suspend callback that ignores the identity and list it receives. */
internal val CloudRepository.babiesMutatedNoOp: suspend (CloudIdentity, List<String>) -> Unit
    get() = { _, _ ->
    }
