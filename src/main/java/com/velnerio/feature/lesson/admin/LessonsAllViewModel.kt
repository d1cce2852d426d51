/*
 * Loads the pro list from LessonApi into one state flow that the screen observes; init starts the
 * first load and the screen's retry calls load again. Each load first marks loading and clears the
 * failure, then stores either the name-sorted pros or the mapped failure, leaving the previous
 * pros untouched on error.
 */
package com.velnerio.feature.lesson.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnerio.core.server.ServerResult
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.toFailure

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 레슨 전체 ViewModel — 프로 목록을 읽어 이름순으로 정렬한다.
 */
class LessonsAllViewModel(private val api: LessonApi) : ViewModel() {

    private val _state = MutableStateFlow(LessonsAllState())
    val state: StateFlow<LessonsAllState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, failure = null) }
            when (val result = api.pros()) {
                is ServerResult.Ok -> {
                    // sortedBy uses String's natural order, which compares by character code and
                    // is case-sensitive.
                    val pros = result.value.sortedBy { it.name }
                    _state.update { it.copy(loading = false, pros = pros) }
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failure = result.error.toFailure()) }
            }
        }
    }
}
