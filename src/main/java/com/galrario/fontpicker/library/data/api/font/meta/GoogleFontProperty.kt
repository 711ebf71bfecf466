/*
 * Carries one font entry's numeric style values; any of them may be null.
 */
package com.galrario.fontpicker.library.data.api.font.meta

import kotlinx.serialization.Serializable

@Serializable
data class GoogleFontProperty(
    val thickness: Int?,
    val slant: Int?,
    val width: Int?,
    val lineHeight: Float?
)
