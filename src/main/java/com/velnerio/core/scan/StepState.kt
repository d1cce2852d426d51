/*
 * Three step states, declared in the order Done, Active, Pending.
 */
package com.velnerio.core.scan

enum class StepState { Done, Active, Pending }
