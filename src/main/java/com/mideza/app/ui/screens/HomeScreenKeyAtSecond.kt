/*
 * Applies key to the section at a lazy-list index; indexes outside items throw.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.PlaylistSection

class HomeScreenKeyAtSecond(
    private val key: (PlaylistSection) -> Any,
    private val items: List<PlaylistSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
