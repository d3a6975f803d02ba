package com.mideza.app.ui.screens

/** Content type provider for an indexed lazy list; every item has a null
 * content type. */
internal fun indexedItemContentType(items: List<Any?>): (index: Int) -> Any? = { index ->
    when (items[index]) {
        else -> null
    }
}
