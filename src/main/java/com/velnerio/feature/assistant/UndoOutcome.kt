package com.velnerio.feature.assistant

/** Ergebnis eines Undo-Versuchs. */
sealed interface UndoOutcome {
    /** Undo erfolgreich; [removed] gibt an, ob dabei Eintraege entfernt wurden. */
    data class Done(val text: String, val removed: Boolean) : UndoOutcome
    /** Undo fehlgeschlagen. */
    data class Failed(val text: String) : UndoOutcome
}
