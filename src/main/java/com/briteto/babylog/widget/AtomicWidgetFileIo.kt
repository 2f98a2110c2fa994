package com.briteto.babylog.widget

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Whole-file text reads and writes for the widget stores; a write leaves the old or the new text, never a part. */
internal object AtomicWidgetFileIo {
    /** Null when the file does not exist. */
    fun readText(file: File): String? = if (file.isFile) file.readText() else null

    fun writeText(destination: File, content: String) {
        val parent = checkNotNull(destination.parentFile)
        if (!parent.exists()) check(parent.mkdirs())
        // The staging name does not end in .json, so directory scans never read it as a store file.
        val staging = File(parent, "${destination.name}.tmp")
        try {
            FileOutputStream(staging).use {
                it.write(content.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            staging.delete()
        }
    }

    fun delete(file: File) {
        if (file.exists()) check(file.delete())
    }
}
