/*
 * Orders positioned text by ascending x; y and text are ignored.
 */
package com.lorrorel.app.domain.parser

import java.util.Comparator

class PositionedTextByXComparator : Comparator<PositionedText> {
    override fun compare(a: PositionedText, b: PositionedText) = a.x.compareTo(b.x)
}
