package com.briteto.babylog.cloud.data

/** Suspend callback that ignores the identity and list it receives. */
internal val CloudRepository.identityListNoOp: suspend (CloudIdentity, List<String>) -> Unit
    get() = { _, _ ->
    }
