/*
 * Returns null for every item, so all items share one content type.
 */
package com.mideza.app.ui.components

object HistoryItemNoContentType {
    operator fun invoke(item: Any?): Any? = null
}
