/*
 * Wraps the top-level metadata response; the default of null lets decoding succeed when
 * "familyMetadataList" is absent.
 */
package com.galrario.fontpicker.library.data.api.font.meta

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleMetaDataFontsResponse(
    @SerialName("familyMetadataList")
    val fontsMetaData: List<GoogleFontsMetaData>? = null
)
