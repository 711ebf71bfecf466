/*
 * Models one font family's metadata entry, mapping JSON keys "family" and "fonts" onto differently
 * named Kotlin properties.
 */
package com.galrario.fontpicker.library.data.api.font.meta

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleFontsMetaData(
    @SerialName("family")
    val familyName: String?,
    val category: String?,
    val subsets: List<String>?,
    val dateAdded: String?,
    val lastModified: String?,
    val popularity: Int?,
    val trending: Int?,
    val defaultSort: Int?,
    @SerialName("fonts")
    val fontProperties: GoogleFontProperties?
)
