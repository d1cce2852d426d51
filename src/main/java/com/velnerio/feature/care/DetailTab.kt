/*
 * Lists the detail tabs, each with its display label; their declaration order fixes their ordinal
 * values.
 */
package com.velnerio.feature.care

enum class DetailTab(val label: String) { Notes("기록"), Skills("체크표"), Measures("수치"), Contracts("계약"), Info("정보") }
