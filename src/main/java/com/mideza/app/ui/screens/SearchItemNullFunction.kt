package com.mideza.app.ui.screens

// Default content type: no item has one
object SearchItemNullFunction : (Any?) -> Void? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
