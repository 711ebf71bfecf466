// Stand-in for a transport backend, the service that receives the app's events (this machine has none): it adds
// to each event the metadata its uploads carry, the device's SDK level and the payload's size.
package com.google.android.datatransport

import android.os.Build
import unnamed.InternalEvent
import unnamed.TransportBackend

class EventBackend : TransportBackend {
    override fun decorate(event: InternalEvent) = event.copy(
        metadata = event.metadata + mapOf(
            "sdk-version" to Build.VERSION.SDK_INT.toString(),
            "payload-size" to event.encodedPayload.bytes.size.toString()
        )
    )
}
