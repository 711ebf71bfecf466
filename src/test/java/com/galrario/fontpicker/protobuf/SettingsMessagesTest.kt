/*
 * Round-trips each Wire settings message through its adapter. It checks that bytes the schema does
 * not know survive decoding and re-encoding unchanged.
 */
package com.galrario.fontpicker.protobuf

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsMessagesTest {
    private val items = listOf(SettingsItem("serif", true), SettingsItem("display", false))

    /** Decodes the message's bytes with an unknown field (tag 15, varint 1) appended, and encodes it back. */
    private fun <M : Message<M, *>> roundTrip(adapter: ProtoAdapter<M>, message: M) {
        assertEquals(message, adapter.decode(adapter.encode(message)))
        // Appending after the encoded message puts the unknown field last, so re-encoding must
        // give back the same bytes in the same order.
        val bytes = adapter.encode(message) + byteArrayOf(0x78, 0x01)
        val decoded = adapter.decode(bytes)
        assertEquals("7801", decoded.unknownFields.hex())
        assertEquals(bytes.toByteString(), adapter.encodeByteString(decoded))
        assertEquals(decoded, adapter.decode(bytes))
    }

    @Test
    fun eachMessageRoundTripsWithUnknownFieldsKept() {
        roundTrip(SettingsItem.ADAPTER, SettingsItem("ab", true))
        roundTrip(SettingsCategory.ADAPTER, SettingsCategory(items))
        roundTrip(SettingsLanguage.ADAPTER, SettingsLanguage(items))
        roundTrip(SettingsSort.ADAPTER, SettingsSort(items))
        // Pins the exact wire bytes for one item, so a change in its field numbers or types shows
        // up here.
        assertEquals("0a0261621001", SettingsItem.ADAPTER.encodeByteString(SettingsItem("ab", true)).hex())
        // The list field must come back with the same items in the same order.
        assertEquals(items, SettingsSort.ADAPTER.decode(SettingsSort.ADAPTER.encode(SettingsSort(items))).settings)
    }
}
