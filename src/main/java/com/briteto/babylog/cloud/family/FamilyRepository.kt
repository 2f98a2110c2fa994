package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.auth.AuthException
import java.util.concurrent.CancellationException

/**
 * Cancellation, family and auth errors propagate unchanged. Any other failure becomes
 * INVALID_RESPONSE.
 */
private fun <T> decode(action: () -> T): T = try {
    action()
} catch (error: CancellationException) {
    throw error
} catch (error: FamilyException) {
    throw error
} catch (error: AuthException) {
    throw error
} catch (error: Exception) {
    throw FamilyException(FamilyFailure.INVALID_RESPONSE)
}
