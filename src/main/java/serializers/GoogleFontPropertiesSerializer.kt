/*
 * Reads and writes a font's per-style properties as one plain JSON object. The descriptor and both
 * directions are delegated to a map serializer with string keys.
 */
package serializers

import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontProperties
import com.galrario.fontpicker.library.data.api.font.meta.GoogleFontProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The metadata's `fonts` object: style key (such as "400" or "700i") to that style's properties. */
object GoogleFontPropertiesSerializer : KSerializer<GoogleFontProperties> {
    private val mapSerializer = MapSerializer(String.serializer(), GoogleFontProperty.serializer())

    override val descriptor = mapSerializer.descriptor

    override fun deserialize(decoder: Decoder) = GoogleFontProperties(decoder.decodeSerializableValue(mapSerializer))

    /**
     * Null properties are written as an empty object, so on reading they come back as an empty map
     * rather than null.
     */
    override fun serialize(encoder: Encoder, value: GoogleFontProperties) =
        encoder.encodeSerializableValue(mapSerializer, value.properties.orEmpty())
}
