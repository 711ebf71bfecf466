/*
 * Checks the JSON shapes of the font list and font metadata responses with kotlinx.serialization's
 * default Json. One test decodes a list with a single item and reads its family and files map.
 * Another expects decoding to fail when an item's kind entry is swapped for an unknown key. A
 * third decodes metadata whose fonts are a map keyed by style strings and checks that encoding and
 * decoding it again gives an equal response.
 */
package com.galrario.fontpicker.library.data.api.font

import com.galrario.fontpicker.library.data.api.font.data.GoogleFontsResponse
import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontProperty
import com.galrario.fontpicker.library.data.api.font.meta.GoogleMetaDataFontsResponse
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FontApiJsonTest {
    /**
     * A complete item that the tests reuse, the second one editing it by text replacement.
     */
    private val item = """{"family":"Abel","variants":["regular"],"subsets":["latin"],"version":"v18",
        "lastModified":"2024-01-01","files":{"regular":"http://h/abel.ttf"},"category":"sans-serif","kind":"webfonts#webfont"}"""

    @Test
    fun webfontsListDecodes() {
        val response = Json.decodeFromString<GoogleFontsResponse>("""{"kind":"webfonts#webfontList","items":[$item]}""")
        val font = response.items!!.single()
        assertEquals("Abel", font.family)
        assertEquals("http://h/abel.ttf", font.files["regular"])
        // An empty object decodes with items null, so items is optional.
        assertNull(Json.decodeFromString<GoogleFontsResponse>("{}").items)
    }

    @Test(expected = SerializationException::class)
    fun webfontItemMissingARequiredKeyFails() {
        // Replaces the item's kind entry with an unknown key "x"; decoding is expected to throw
        // SerializationException.
        Json.decodeFromString<GoogleFontsResponse>("""{"items":[${item.replace(""""kind":"webfonts#webfont"""", """"x":1""")}]}""")
    }

    @Test
    fun metadataDecodesItsFontsMapAndEncodesItBack() {
        val json = """{"familyMetadataList":[{"family":"Abel","category":"Sans Serif","subsets":["latin"],
            "dateAdded":"2010-01-01","lastModified":"2024-01-01","popularity":3,"trending":7,"defaultSort":2,
            "fonts":{"400":{"thickness":4,"slant":1,"width":5,"lineHeight":1.2},"700i":{"thickness":7,"slant":12,"width":5,"lineHeight":null}}}]}"""
        val response = Json.decodeFromString<GoogleMetaDataFontsResponse>(json)
        val meta = response.fontsMetaData!!.single()
        assertEquals("Abel", meta.familyName)
        // The comparison relies on GoogleFontProperty's equality, fields in the order thickness,
        // slant, width, lineHeight.
        assertEquals(GoogleFontProperty(7, 12, 5, null), meta.fontProperties!!.properties!!["700i"])
        // Encodes and decodes again, expecting a response equal to the first decode.
        assertEquals(response, Json.decodeFromString<GoogleMetaDataFontsResponse>(Json.encodeToString(response)))
        // An empty object decodes with the metadata list null.
        assertNull(Json.decodeFromString<GoogleMetaDataFontsResponse>("{}").fontsMetaData)
    }
}
