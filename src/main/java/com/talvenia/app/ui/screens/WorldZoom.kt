package com.talvenia.app.ui.screens

/** Which zoom level the world view is currently at. */
private sealed interface WorldZoom {
    data object World : WorldZoom
    data class Region(val regionId: Int) : WorldZoom
    /**
     * Deeper levels repeat their parent ids, so zooming out needs no lookup.
     */
    data class Country(val regionId: Int, val countryId: Int) : WorldZoom
    data class City(val regionId: Int, val countryId: Int, val cityId: Int) : WorldZoom
}
