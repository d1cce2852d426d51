/*
 * Declares the four number formats that export code can pick from.
 */
package com.velnerio.core.export

enum class NumFormat { General, Integer, Won, Decimal }
