/*
 * Groups per-font style properties under string keys, decoded by a custom serializer instead of
 * the generated one.
 */
package com.galrario.fontpicker.library.data.api.font.meta

import kotlinx.serialization.Serializable
import serializers.GoogleFontPropertiesSerializer

@Serializable(with = GoogleFontPropertiesSerializer::class)
data class GoogleFontProperties(
    val properties: Map<String, GoogleFontProperty>?
)
