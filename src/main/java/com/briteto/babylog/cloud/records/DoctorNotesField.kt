/*
 * Renders the doctor-notes input of a health record form, showing the "doctor_notes" entry of
 * fields and writing each edit back into formJson.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DoctorNotesField(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val value = fields.stringValue("doctor_notes")
        // The lambda is rebuilt whenever fields changes, so each edit goes through the current
        // map.
        val onChange = remember(formJson, fields) {
            { it: String -> fields.change(formJson, "doctor_notes", it) }
        }
        HealthField(value, onChange, "按实际沟通填写", "record-jaundice-doctor-notes", busy, false, true)
    }
}
