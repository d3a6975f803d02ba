package com.mideza.app.ui.screens

// Default content type for items(): none
object HomeScreenDefaultContentType : (Any?) -> Any? {
    /**
     * The argument is ignored and the result is null for every input.
     */
    override fun invoke(item: Any?): Any? = null
}
