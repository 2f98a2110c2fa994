/*
 * Exception that carries a FamilyFailure and uses its enum name as the message.
 */
package com.briteto.babylog.cloud.family

class FamilyException(val failure: FamilyFailure) : Exception(failure.name)
