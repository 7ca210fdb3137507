package com.lorrorel.app.ui.screens

/** Chave calculada a partir do índice e do item. */
internal class WheelPickerIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Position is passed too, so equal items can still get distinct keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
