package com.briteto.babylog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.data.RecordRepository
import com.briteto.babylog.domain.Record
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The local workspace: the baby profile and its records as [repository] reads them, and the writes
 * that the local screens start. One write runs at a time. A failed write leaves its message in
 * [LocalState.error]; a finished one bumps [LocalState.saved], which closes the open editors.
 */
class LocalViewModel(private val repository: RecordRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(LocalState())
    val state: StateFlow<LocalState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            combine(repository.baby, repository.records) { baby, records -> baby to records }
                // Data that can't be read keeps the About page's export reachable; LocalApp shows
                // its own message on the other tabs.
                .catch { mutableState.update { it.copy(loading = false, fatal = true) } }
                .collect { (baby, records) ->
                    mutableState.update { it.copy(loading = false, baby = baby, records = records, fatal = false) }
                }
        }
    }

    fun clearError() = mutableState.update { it.copy(error = null) }

    fun saveBaby(name: String, birthday: LocalDate) = write { repository.saveBaby(name, birthday) }

    /** [editing] is true for a record that is already stored. */
    fun save(record: Record, editing: Boolean) = write { repository.save(record, editing) }

    fun delete(record: Record) = write { repository.delete(record) }

    fun eraseAll() = write { repository.eraseAll() }

    private fun write(action: suspend () -> Unit) {
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                action()
                mutableState.update { it.copy(busy = false, saved = it.saved + 1) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The repository refuses with messages written for the user.
                mutableState.update { it.copy(busy = false, error = e.message ?: "本机数据暂时无法保存，请稍后重试") }
            }
        }
    }

    companion object {
        fun factory(repository: RecordRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = LocalViewModel(repository) as T
            }
    }
}
