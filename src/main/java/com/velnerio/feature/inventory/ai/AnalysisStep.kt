/*
 * Three named stages of an inventory analysis, in declaration order.
 */
package com.velnerio.feature.inventory.ai

enum class AnalysisStep { READING_TEXT, ASKING_AI, ORGANIZING }
