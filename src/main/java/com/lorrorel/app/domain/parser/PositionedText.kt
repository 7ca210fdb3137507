/*
 * Holds one piece of text together with its x and y coordinates.
 */
package com.lorrorel.app.domain.parser

data class PositionedText(val x: Double, val y: Double, val text: String)
