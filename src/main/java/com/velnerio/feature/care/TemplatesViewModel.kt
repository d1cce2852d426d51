/*
 * Keeps an editable copy of the care skill and measure templates alongside the last copy loaded
 * from or saved to the server. Loading fills both copies, and the add, rename, archive and restore
 * methods change only the editable copy. Saving compares the two and sends only the sides that
 * differ. Loading outcomes go into the state flow, while save outcomes go out as one-off messages.
 */
package com.velnerio.feature.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Manages the care skill and measure templates: loads them, edits them locally and saves them. */
class TemplatesViewModel(private val api: CareApi) : ViewModel() {

    /**
     * The state holds two pairs: skills and measures, which are being edited, and savedSkills and
     * savedMeasures, which are what the server last returned; save compares each pair.
     */
    private val _state = MutableStateFlow(TemplatesState())
    val state: StateFlow<TemplatesState> = _state.asStateFlow()

    /** One-off save outcomes for the UI. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * The buffered channel lets save post with trySend without suspending, and receiveAsFlow hands
     * each message to a single collector only once.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Clearing failure here stops an earlier load error from showing while the retry runs.
            _state.update { it.copy(loading = true, failure = null) }
            when (val r = api.templates()) {
                is ServerResult.Ok -> _state.update {
                    // Setting the edited and saved copies to the same server value means a fresh
                    // load leaves nothing for save to send.
                    it.copy(
                        loading = false,
                        skills = r.value.skills,
                        measures = r.value.measures,
                        savedSkills = r.value.skills,
                        savedMeasures = r.value.measures,
                    )
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = r.error.toFailure()) }
            }
        }
    }

    fun addSkill(label: String) {
        // A label that is blank after trimming, such as "  ", returns before any state change.
        val clean = label.trim().ifEmpty { return }
        _state.update { s ->
            val id = CareLogic.newItemId(clean, s.skills.items.map { it.id }.toSet())
            s.copy(skills = s.skills.copy(items = s.skills.items + SkillItem(id, clean)))
        }
    }

    fun renameSkill(id: String, label: String) {
        val clean = label.trim().ifEmpty { return }
        _state.update { s ->
            s.copy(skills = s.skills.copy(items = s.skills.items.map { if (it.id == id) it.copy(label = clean) else it }))
        }
    }

    fun archiveSkill(id: String) {
        // Archiving only sets a flag, so the item stays in the list and restoreSkill can undo it;
        // an unknown id leaves the list unchanged.
        _state.update { s -> s.copy(skills = s.skills.copy(items = s.skills.items.map { if (it.id == id) it.copy(archived = true) else it })) }
    }

    fun restoreSkill(id: String) {
        _state.update { s -> s.copy(skills = s.skills.copy(items = s.skills.items.map { if (it.id == id) it.copy(archived = false) else it })) }
    }

    fun addMeasure(label: String, unit: String, better: String) {
        val clean = label.trim().ifEmpty { return }
        _state.update { s ->
            val id = CareLogic.newItemId(clean, s.measures.items.map { it.id }.toSet())
            s.copy(
                measures = s.measures.copy(
                    items = s.measures.items + MeasureItem(id, clean, unit.trim(), better),
                ),
            )
        }
    }

    fun archiveMeasure(id: String) {
        _state.update { s -> s.copy(measures = s.measures.copy(items = s.measures.items.map { if (it.id == id) it.copy(archived = true) else it })) }
    }

    fun restoreMeasure(id: String) {
        _state.update { s -> s.copy(measures = s.measures.copy(items = s.measures.items.map { if (it.id == id) it.copy(archived = false) else it })) }
    }

    fun renameMeasure(id: String, label: String, unit: String) {
        val clean = label.trim().ifEmpty { return }
        _state.update { s ->
            s.copy(
                measures = s.measures.copy(
                    items = s.measures.items.map { if (it.id == id) it.copy(label = clean, unit = unit.trim()) else it },
                ),
            )
        }
    }

    /** Pushes the templates that changed since the last save; measures are skipped if saving skills failed. */
    fun save() {
        // This snapshot, taken before the coroutine starts, is what gets sent.
        val s = _state.value
        if (s.saving || !s.dirty) return   // already busy or nothing changed
        // saving is set synchronously, so a second call made before the request finishes returns
        // at the guard above.
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            // Only the sides that differ from the last saved state are sent.
            var error: String? = null
            if (s.skills != s.savedSkills) when (val r = api.saveSkillTemplate(s.skills)) {
                is ServerResult.Ok -> _state.update { it.copy(skills = r.value, savedSkills = r.value) }
                is ServerResult.Err -> error = r.error.message
            }
            // Measures are sent only if the skills were unchanged or saved without error.
            if (error == null && s.measures != s.savedMeasures) when (val r = api.saveMeasureTemplate(s.measures)) {
                is ServerResult.Ok -> _state.update { it.copy(measures = r.value, savedMeasures = r.value) }
                is ServerResult.Err -> error = r.error.message
            }
            // saving is cleared on every path, whether both requests succeed or one fails.
            _state.update { it.copy(saving = false) }
            // Either the first error message or the fixed success text is posted.
            _messages.trySend(error ?: "저장했어요.")
        }
    }
}
