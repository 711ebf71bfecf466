/*
 * Protobuf message that pairs a string, named value on the wire and value_ in Kotlin, with a
 * selected flag, plus the Wire adapter that serializes it in proto3 style. Each field equal to its
 * default is skipped when sizing and encoding, and is restored to that default when it is absent
 * on decode. As a result, a default item encodes to nothing but its unknown bytes. Unknown tags
 * are preserved, and redact clears only those.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * declaredName maps the wire name value to the Kotlin property value_, so generated code and
 * toString use value_.
 */
class SettingsItem(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
  )
  val value_: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val selected: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SettingsItem, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, so changed instances come from copy.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SettingsItem) return false
    // Unknown bytes take part in equality along with both declared fields.
    if (unknownFields != other.unknownFields) return false
    if (value_ != other.value_) return false
    if (selected != other.selected) return false
    return true
  }

  /**
   * The hash is cached in the base class, with 0 meaning not computed. It folds in the fields in
   * the order unknown bytes, value_, selected, multiplying by 37 at each step.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + value_.hashCode()
      result = result * 37 + selected.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The string passes through sanitize before printing. Both fields are always shown, even at
    // their defaults, unlike the list in the category and language messages.
    result += """value_=${sanitize(value_)}"""
    result += """selected=$selected"""
    return result.joinToString(prefix = "SettingsItem{", separator = ", ", postfix = "}")
  }

  fun copy(
    value_: String = this.value_,
    selected: Boolean = this.selected,
    unknownFields: ByteString = this.unknownFields,
  ): SettingsItem = SettingsItem(value_, selected, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SettingsItem> = object : ProtoAdapter<SettingsItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      SettingsItem::class, 
      "type.googleapis.com/SettingsItem", 
      Syntax.PROTO_3, 
      null, 
      "settings_item.proto"
    ) {
      // These conditions must mirror encode, or the length prefix written by a parent message
      // would be wrong. For example, value_ "ab" costs 1 key byte + 1 length byte + 2 = 4, and
      // selected true costs 1 key byte + 1 = 2, for 6 bytes plus any unknown bytes.
      override fun encodedSize(value: SettingsItem): Int {
        var size = value.unknownFields.size
        if (value.value_ != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.value_)
        if (value.selected != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.selected)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SettingsItem) {
        // The forward order is tag 1, then tag 2, then the unknown bytes.
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
        if (value.selected != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.selected)
        writer.writeBytes(value.unknownFields)
      }

      // This is the exact reverse of the forward steps, because the reverse writer prepends. The
      // bytes come out identical to the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SettingsItem) {
        writer.writeBytes(value.unknownFields)
        if (value.selected != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.selected)
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
      }

      override fun decode(reader: ProtoReader): SettingsItem {
        // Locals start at their defaults, so a missing tag decodes to its default. If a tag
        // repeats, the last value read wins.
        var value_: String = ""
        var selected: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> value_ = ProtoAdapter.STRING.decode(reader)
            2 -> selected = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SettingsItem(
          value_ = value_,
          selected = selected,
          unknownFields = unknownFields
        )
      }

      // Keeps value_ and selected as they are and empties only the unknown bytes.
      override fun redact(`value`: SettingsItem): SettingsItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
