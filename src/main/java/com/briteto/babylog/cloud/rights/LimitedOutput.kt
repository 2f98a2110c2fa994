package com.briteto.babylog.cloud.rights

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Output stream that fails with [RightsFailure.CAPACITY] once more than [maximum] bytes
 * would be written.
 */
internal class LimitedOutput(output: OutputStream, private val maximum: Long) : FilterOutputStream(output) {
    private var count = 0L

    override fun write(value: Int) {
        reserve(1)
        out.write(value)
    }

    // Forwarded as one block instead of FilterOutputStream's byte-by-byte default.
    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        reserve(length)
        out.write(buffer, offset, length)
    }

    /**
     * The check runs before any bytes are forwarded, so a rejected block writes nothing. With
     * maximum 10 and count 8, a 3-byte write fails and a 2-byte write passes.
     */
    private fun reserve(length: Int) {
        if (count + length.toLong() > maximum) throw RightsException(RightsFailure.CAPACITY)
        count += length
    }
}
