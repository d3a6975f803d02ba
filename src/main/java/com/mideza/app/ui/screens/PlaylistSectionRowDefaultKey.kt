package com.mideza.app.ui.screens

// Default key for items(): no explicit key
object PlaylistSectionRowDefaultKey : (Any?) -> Any? {
    /**
     * The argument is ignored and the result is null for every input.
     */
    override fun invoke(item: Any?): Any? = null
}
