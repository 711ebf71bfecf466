/*
 * Wraps a font record list; both fields default to null, so absent keys still decode.
 */
package com.galrario.fontpicker.library.data.api.font.data

import kotlinx.serialization.Serializable

@Serializable
data class GoogleFontsResponse(val kind: String? = null, val items: List<GoogleFontsObject>? = null)
