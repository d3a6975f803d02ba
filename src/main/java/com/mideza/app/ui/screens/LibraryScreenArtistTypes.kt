/*
 * Adapts a per-artist content-type function to the index-based lookup a lazy list expects.
 */
package com.mideza.app.ui.screens

@Suppress("unused")
internal class LibraryScreenArtistTypes(
    private val contentType: (Pair<String, Int>) -> Any?,
    private val items: List<Pair<String, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
