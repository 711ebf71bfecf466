/*
 * Gathers event properties into untyped fields, and build checks the required ones before creating
 * a kf. The same fields are also read with other types: as the view root, as state that flush
 * clears, and as inputs to the font-loading steps. Which type each field must hold depends on
 * which method reads it. loadFontList calls loadFontData first and passes its result to the list
 * parser held in experimentIds.
 */
package unnamed

import android.view.View
import android.widget.LinearLayout
import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

// The fields are untyped because they are shared between the event builder,
// the view binding root and the font loading tasks.
class LogEventBuilder : jk2 {
    @JvmField var transportName: Any? = null
    @JvmField var code: Any? = null
    @JvmField var encodedPayload: Any? = null
    @JvmField var eventMillis: Any? = null
    @JvmField var uptimeMillis: Any? = null
    @JvmField var autoMetadata: Any? = null
    @JvmField var productId: Any? = null
    @JvmField var encoding: Any? = null
    @JvmField var experimentIds: Any? = null
    @JvmField var complianceData: Any? = null

    fun putAutoMetadata(
        k: String,
        v: String
    ) {
        // Nothing is created here, so autoMetadata must already hold a map; otherwise the message
        // goes to g1.m and the pair is dropped.
        val q = autoMetadata as HashMap<String, String>?
        if (q != null) {
            q[k] = v
            return
        }
        g1.m("Property \"autoMetadata\" has not been set")
    }

    fun build(): kf? {
        // Each missing required field appends a space and its name. With only eventMillis and
        // autoMetadata null, str is " eventMillis autoMetadata".
        var str = ""
        if (transportName == null) {
            str += " transportName"
        }
        if (encodedPayload == null) {
            str += " encodedPayload"
        }
        if (eventMillis == null) {
            str += " eventMillis"
        }
        if (uptimeMillis == null) {
            str += " uptimeMillis"
        }
        if (autoMetadata == null) {
            str += " autoMetadata"
        }
        // Only the five checked fields are required; code, productId, encoding, experimentIds and
        // complianceData are cast as nullable and may stay null.
        if (str.isEmpty()) {
            return kf(
                transportName as String,
                code as Int?,
                encodedPayload as na0,
                eventMillis as Long,
                uptimeMillis as Long,
                autoMetadata as HashMap<String, String>,
                productId as Int?,
                encoding as String?,
                experimentIds as ByteArray?,
                complianceData as ByteArray?
            )
        }
        g1.m("Missing required properties:".plus(str))
        return null
    }

    /**
     * This needs a LinearLayout in transportName, not the String that build casts it to.
     */
    override fun getRoot(): View = transportName as LinearLayout

    suspend fun flush() {
        val q = autoMetadata as ql
        // Any exception from the clearing step is swallowed, so the productId and encoding steps
        // still run.
        try {
            val q2 = q.o as xv
            ly1.c(q2.l)
            (q.p as ConcurrentHashMap<*, *>).clear()
        } catch (ignored: Exception) {
            // clearing is best effort
        }
        val i = productId as ql0
        o83.I(ym(7.toByte()), i.a, false, true)
        val j = encoding as vl0
        fp2.R(j.a, ul0(0.toByte(), null, j))
    }

    @Throws(n22::class, of1::class)
    suspend fun loadFontData(): Serializable? {
        // Only mf1 yields data. lf1 and kf1 throw, and any other result returns null after
        // nh0.b().
        return when (val f = qt2.l(nj0(1.toByte(), null, this)) as nf1) {
            is mf1 -> f.a as cl1
            is lf1 -> throw of1(f)
            is kf1 -> throw n22("Bad answer from font service: Font data is empty")
            else -> {
                nh0.b()
                null
            }
        }
    }

    suspend fun loadFontList() {
        val o = experimentIds as iz2
        val p = loadFontData()
        val list = o.y(p)
        // An empty parsed list is rejected with the same message as the kf1 case.
        if (list.isEmpty()) {
            throw n22("Bad answer from font service: Font data is empty")
        }
        val r = productId as ql0
        o83.H(r.a, pl0(r, list, null, 1.toByte()))
    }

    companion object {
        @JvmField
        val EMPTY_SERIALIZER = hk1()
    }
}
