/*
 * Wraps a RightsFailure and uses its enum name as the exception message.
 */
package com.briteto.babylog.cloud.rights

class RightsException(val failure: RightsFailure) : Exception(failure.name)
