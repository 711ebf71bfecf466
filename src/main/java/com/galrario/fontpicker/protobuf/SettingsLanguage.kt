/*
 * Same shape as SettingsCategory, but as its own message type: a repeated SettingsItem field at
 * tag 1, with unknown tags kept as raw bytes. Its adapter reads tag-1 records into a list in wire
 * order and writes them back followed by the unknown bytes. equals, hashCode and copy all cover
 * both the list and those bytes.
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

class SettingsLanguage(
  settings: List<SettingsItem> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SettingsLanguage, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.galrario.fontpicker.protobuf.SettingsItem#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * Stored through immutableCopyOf, so the list cannot be changed through the message once it is
   * built.
   */
  val settings: List<SettingsItem> = immutableCopyOf("settings", settings)

  /**
   * Always throws, so copy is the only way to derive a changed instance.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SettingsLanguage) return false
    // Unknown bytes count toward equality, so matching lists alone do not make two messages equal.
    if (unknownFields != other.unknownFields) return false
    if (settings != other.settings) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, where 0 marks it as not yet computed. A genuine hash
    // of 0 is recomputed on every call.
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
    // An empty list prints as SettingsLanguage{}.
    if (settings.isNotEmpty()) result += """settings=$settings"""
    return result.joinToString(prefix = "SettingsLanguage{", separator = ", ", postfix = "}")
  }

  fun copy(settings: List<SettingsItem> = this.settings, unknownFields: ByteString = this.unknownFields):
      SettingsLanguage = SettingsLanguage(settings, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SettingsLanguage> = object : ProtoAdapter<SettingsLanguage>(
      FieldEncoding.LENGTH_DELIMITED, 
      SettingsLanguage::class, 
      "type.googleapis.com/SettingsLanguage", 
      Syntax.PROTO_3, 
      null, 
      "settings_language.proto"
    ) {
      // The total must equal what encode produces: one length-delimited tag-1 record per item plus
      // the unknown bytes.
      override fun encodedSize(value: SettingsLanguage): Int {
        var size = value.unknownFields.size
        size += SettingsItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.settings)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SettingsLanguage) {
        SettingsItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.settings)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so writing the unknown bytes first still places them after
      // the items in the output.
      override fun encode(writer: ReverseProtoWriter, value: SettingsLanguage) {
        writer.writeBytes(value.unknownFields)
        SettingsItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.settings)
      }

      override fun decode(reader: ProtoReader): SettingsLanguage {
        val settings = mutableListOf<SettingsItem>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Every tag-1 record appends one item, and duplicates are kept.
            1 -> settings.add(SettingsItem.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return SettingsLanguage(
          settings = settings,
          unknownFields = unknownFields
        )
      }

      // Each item is redacted by SettingsItem.ADAPTER, and the unknown bytes are removed.
      override fun redact(`value`: SettingsLanguage): SettingsLanguage = value.copy(
        settings = value.settings.redactElements(SettingsItem.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
