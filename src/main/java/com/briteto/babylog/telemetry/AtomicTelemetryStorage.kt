/*
 * Stores one telemetry blob in a single file capped at 256 KiB. write stages the bytes in a
 * sibling ".tmp" file, syncs it to disk and atomically renames it over the target. read returns
 * the whole file, or null when it is absent. clear removes both the target and any leftover
 * staging file.
 */
package com.briteto.babylog.telemetry

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class AtomicTelemetryStorage(private val file: File) : TelemetryStorage {
    override fun read(): ByteArray? {
        if (!file.exists()) return null
        // An oversized file throws IllegalArgumentException instead of being truncated.
        require(file.length() <= MAX_FILE_BYTES)
        return file.inputStream().use { input ->
            // One extra byte detects a file that grew past the limit after the length check.
            val bytes = ByteArray(MAX_FILE_BYTES + 1)
            var total = 0
            while (total < bytes.size) {
                val read = input.read(bytes, total, bytes.size - total)
                if (read < 0) break
                total += read
            }
            // A total of MAX_FILE_BYTES + 1 means the file grew past the cap during the read.
            require(total <= MAX_FILE_BYTES)
            bytes.copyOf(total)
        }
    }

    override fun write(bytes: ByteArray) {
        require(bytes.size <= MAX_FILE_BYTES)
        val parent = checkNotNull(file.parentFile)
        if (!parent.exists()) check(parent.mkdirs())
        val staging = File(file.parentFile, "${file.name}.tmp")
        try {
            FileOutputStream(staging).use {
                it.write(bytes)
                // This forces the bytes to the device before the rename publishes them.
                it.fd.sync()
            }
            Files.move(
                staging.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the staging file is gone, so this delete simply returns
            // false.
            staging.delete()
        }
    }

    override fun clear() {
        if (file.exists()) check(file.delete())
        val staging = File(file.parentFile, "${file.name}.tmp")
        if (staging.exists()) check(staging.delete())
    }

    companion object {
        const val MAX_FILE_BYTES = 256 * 1024
    }
}
