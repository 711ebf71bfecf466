/*
 * An immutable protobuf message that carries a repeated list of SettingsItem under field 1, along
 * with any bytes from fields it does not recognise. The companion ADAPTER handles sizing,
 * encoding, decoding and redaction. Decoding appends each field-1 item in arrival order and keeps
 * unknown tags, so encoding a decoded value writes those tags back out. Equality and hashing both
 * depend on the item list and the unknown bytes, so two messages that differ only in unknown
 * fields are not equal.
 */
package com.galrario.fontpicker.protobuf

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements

import okio.ByteString

class SettingsSort(
    settings: List<SettingsItem> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SettingsSort, Nothing>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "com.galrario.fontpicker.protobuf.SettingsItem#ADAPTER",
        label = WireField.Label.REPEATED
    )
    val settings: List<SettingsItem> = immutableCopyOf("settings", settings)

    /**
     * Calling newBuilder always throws AssertionError, so use copy to get a changed instance.
     */
    override fun newBuilder(): Nothing = throw AssertionError(
        "Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin"
    )

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SettingsSort) return false
        if (unknownFields != other.unknownFields) return false
        if (settings != other.settings) return false
        return true
    }

    override fun hashCode(): Int {
        // The base class hashCode field caches the result, and 0 means it has not been computed
        // yet. A result that really is 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + settings.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is left out of the output, so a message with no items prints as
        // "SettingsSort{}".
        if (settings.isNotEmpty()) result += """settings=$settings"""
        return result.joinToString(prefix = "SettingsSort{", separator = ", ", postfix = "}")
    }

    fun copy(
        settings: List<SettingsItem> = this.settings,
        unknownFields: ByteString = this.unknownFields
    ): SettingsSort = SettingsSort(settings, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SettingsSort> = object : ProtoAdapter<SettingsSort>(
            FieldEncoding.LENGTH_DELIMITED,
            SettingsSort::class,
            "type.googleapis.com/SettingsSort",
            Syntax.PROTO_3,
            null,
            "settings_sort.proto"
        ) {
            // The size is the length of the unknown bytes plus, for each item, its tag, its length
            // prefix and its body.
            override fun encodedSize(value: SettingsSort): Int {
                var size = value.unknownFields.size
                size += SettingsItem.ADAPTER.asRepeated()
                    .encodedSizeWithTag(1, value.settings)
                return size
            }

            override fun encode(writer: com.squareup.wire.ProtoWriter, value: SettingsSort) {
                SettingsItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.settings)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(
                writer: com.squareup.wire.ReverseProtoWriter,
                value: SettingsSort
            ) {
                // The reverse writer fills from the end of the buffer, so the steps run in the
                // opposite order to the forward encode. The output order is the same in both:
                // items first, then unknown bytes.
                writer.writeBytes(value.unknownFields)
                SettingsItem.ADAPTER.asRepeated()
                    .encodeWithTag(writer, 1, value.settings)
            }

            override fun decode(reader: com.squareup.wire.ProtoReader): SettingsSort {
                val settings = mutableListOf<SettingsItem>()
                // forEachTag runs the block for each field and returns the unknown fields
                // collected by readUnknownField. Repeated or duplicate field-1 entries are all
                // kept, in order.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> settings.add(
                            SettingsItem.ADAPTER.decode(
                                reader
                            )
                        )
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SettingsSort(
                    settings = settings,
                    unknownFields = unknownFields
                )
            }

            // Redaction drops all unknown fields and redacts each item through SettingsItem's own
            // adapter.
            override fun redact(value: SettingsSort): SettingsSort = value.copy(
                settings = value.settings.redactElements(SettingsItem.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
