/*
 * Holds one serializable font family record; no field has a default, so decoding fails when any
 * key is missing.
 */
package com.galrario.fontpicker.library.data.api.font.data

import kotlinx.serialization.Serializable

@Serializable
data class GoogleFontsObject(
    val family: String,
    val variants: List<String>,
    val subsets: List<String>,
    val version: String,
    val lastModified: String,
    val files: Map<String, String>,
    val category: String,
    val kind: String
)
