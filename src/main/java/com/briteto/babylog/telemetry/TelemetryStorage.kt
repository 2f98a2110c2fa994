/*
 * Holds the runtime's serialized state. A null read means nothing is saved.
 */
package com.briteto.babylog.telemetry

import java.io.IOException

public interface TelemetryStorage {
    @Throws(IOException::class) public fun read(): ByteArray?

    @Throws(IOException::class) public fun write(bytes: ByteArray)

    public fun clear()
}
