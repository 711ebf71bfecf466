/*
 * Immutable protobuf message that holds a repeated list of SettingsItem under tag 1, together with
 * the Wire ProtoAdapter that sizes, encodes, decodes and redacts it. Decoding collects every tag-1
 * record in wire order and keeps any other tag as raw unknownFields bytes, so those bytes are
 * written back out on re-encode. equals and hashCode cover both the list and those bytes. No
 * builder is available, so copy is the way to derive a changed instance.
 */
package com.galrario.fontpicker.protobuf

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class SettingsCategory(
  settings: List<SettingsItem> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SettingsCategory, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.galrario.fontpicker.protobuf.SettingsItem#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * Held as an immutable copy made by Wire's immutableCopyOf, so the list cannot be changed
   * through the message after construction.
   */
  val settings: List<SettingsItem> = immutableCopyOf("settings", settings)

  /**
   * Always throws, so callers must use copy to change a field.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SettingsCategory) return false
    // Two messages with equal lists but different preserved unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (settings != other.settings) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached value lives in the base class, and 0 means not yet computed. A hash that truly
    // works out to 0 is therefore recomputed on every call. For example, unknown hash 5 and list
    // hash 2 give 5*37+2 = 187.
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
    // An empty list is left out entirely, so an empty message prints as SettingsCategory{}.
    if (settings.isNotEmpty()) result += """settings=$settings"""
    return result.joinToString(prefix = "SettingsCategory{", separator = ", ", postfix = "}")
  }

  fun copy(settings: List<SettingsItem> = this.settings, unknownFields: ByteString = this.unknownFields):
      SettingsCategory = SettingsCategory(settings, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SettingsCategory> = object : ProtoAdapter<SettingsCategory>(
      FieldEncoding.LENGTH_DELIMITED, 
      SettingsCategory::class, 
      "type.googleapis.com/SettingsCategory", 
      Syntax.PROTO_3, 
      null, 
      "settings_category.proto"
    ) {
      // The total must match exactly what encode writes. It is the unknown bytes plus one
      // length-delimited tag-1 record per item, and an empty list adds 0.
      override fun encodedSize(value: SettingsCategory): Int {
        var size = value.unknownFields.size
        size += SettingsItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.settings)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SettingsCategory) {
        SettingsItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.settings)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds the output from back to front. Writing the unknown bytes first
      // here yields the same layout as the forward encode, with the items first and the unknown
      // bytes last.
      override fun encode(writer: ReverseProtoWriter, value: SettingsCategory) {
        writer.writeBytes(value.unknownFields)
        SettingsItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.settings)
      }

      override fun decode(reader: ProtoReader): SettingsCategory {
        val settings = mutableListOf<SettingsItem>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record appends one item, so repeated tags accumulate in order rather than
            // replace one another.
            1 -> settings.add(SettingsItem.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return SettingsCategory(
          settings = settings,
          unknownFields = unknownFields
        )
      }

      // Redacts each item through SettingsItem.ADAPTER and drops all unknown bytes.
      override fun redact(`value`: SettingsCategory): SettingsCategory = value.copy(
        settings = value.settings.redactElements(SettingsItem.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
