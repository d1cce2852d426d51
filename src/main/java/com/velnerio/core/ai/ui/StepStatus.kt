/*
 * Progress state of one step: done, currently active, or pending.
 */
package com.velnerio.core.ai.ui

internal enum class StepStatus { Done, Active, Pending }
