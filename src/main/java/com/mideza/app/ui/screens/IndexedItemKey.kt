package com.mideza.app.ui.screens

/** Key provider for an indexed lazy list: passes the index and the item
 * at that index to [key]. */
internal fun indexedItemKey(
    items: List<Any?>,
    key: (Int, Any?) -> Any,
): (index: Int) -> Any =
    { index ->
        key(index, items[index])
    }
