/*
 * Wraps OkHttp for the rest of the code: URL parsing, requests built from a request builder's
 * slots, a suspending call and header checks. HttpCall turns a RequestModel into a Call.
 * HttpCalls.await then runs it and resumes with an HttpResponse whose body is non-null and which
 * the caller must close.
 */
package unnamed

import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Parses an absolute URL, or one relative to a base. */
class UrlBuilder {
    private var url: HttpUrl? = null

    fun parse(base: HttpUrl?, input: String) {
        // A base is tried first. When resolve gives null, the input is parsed as an absolute URL,
        // which throws IllegalArgumentException if it is invalid. With base path /api/v1/, "fonts"
        // gives /api/v1/fonts.
        url = base?.resolve(input) ?: input.toHttpUrl()
    }

    fun build() = url!!
}

/**
 * The request that a request builder (DependencyContainer kind 7) holds: URL, method, headers, body and
 * tags. As the push-token request, it holds the app and the RPC that send it.
 */
class RequestModel(builder: DependencyContainer?) {
    @JvmField
    var app: Any? = null
    @JvmField
    var rpc: Any? = null
    private var installations: InstallationsImpl? = null

    constructor(app: AppHandle, rpc: CloudMessagingRpc, installations: InstallationsImpl) : this(null) {
        this.app = app
        this.rpc = rpc
        this.installations = installations
    }

    /**
     * This is null for the push-token constructor, which passes no builder. HttpCall needs a model
     * that was built from a builder.
     */
    val request: Request? = builder?.let {
        val request = Request.Builder()
            .url(it.firstSlot as HttpUrl)
            .method(it.secondSlot as String, it.fourthSlot as RequestBody?)
            .headers((it.thirdSlot as Headers.Builder).build())
        // Each tag is stored under its class key, so a call can later retrieve it by that class.
        for ((type, tag) in it.fifthSlot as Map<Class<Any>, Any>) request.tag(type, tag)
        request.build()
    }

    /** Puts the sender, the app and, when enabled, the installation id (waiting for it) into [extras]. */
    fun fillParams(senderId: String, extras: android.os.Bundle, installationIdEnabled: Boolean) {
        extras.putString("sender", senderId)
        extras.putString("app", (app as AppHandle).applicationContext.packageName)
        if (installationIdEnabled) extras.putString("appid", installations!!.getId().await() as String)
    }
}

class HttpCall(client: OkHttpClient, request: RequestModel) {
    val call: Call = client.newCall(request.request!!)
}

/** A response whose body is always there (empty when the server sent none). */
class HttpResponse(response: Response) : Closeable by response {
    val code = response.code
    val body = response.body!!
}

object HttpCalls {
    /** Runs the call; cancelling the coroutine cancels the call. */
    suspend fun await(call: HttpCall): Any? = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.call.cancel() }
        // The cancellation handler is set before enqueue, so a cancel at any later point also
        // cancels the call.
        call.call.enqueue(object : Callback {
            // Resumes with the wrapped response, which the caller then owns and must close.
            override fun onResponse(call: Call, response: Response) = continuation.resume(HttpResponse(response))

            // Network failures resume the coroutine with the IOException. An HTTP error status
            // still arrives through onResponse.
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
        })
    }
}

object HeaderChecks {
    fun checkName(name: String) {
        // A name must be non-empty and made only of visible ASCII characters. For example,
        // "Content Type" fails with char 32 at index 7.
        require(name.isNotEmpty()) { "name is empty" }
        name.forEachIndexed { index, char ->
            require(char in '\u0021'..'\u007e') { "Unexpected char ${char.code} at $index in header name: $name" }
        }
    }

    fun checkValue(value: String, name: String) {
        // A value may be empty and may hold tabs and spaces, but no other control or non-ASCII
        // character.
        value.forEachIndexed { index, char ->
            require(char == '\t' || char in '\u0020'..'\u007e') { "Unexpected char ${char.code} at $index in $name value" }
        }
    }

    fun addUnchecked(headers: Headers.Builder, name: String, value: String) {
        // Adds the header without OkHttp's non-ASCII check on the value, and without the checks
        // above.
        headers.addUnsafeNonAscii(name, value)
    }
}

object HttpMethodRules {
    /**
     * Any other method, such as "POST" or "DELETE", may carry a body.
     */
    fun permitsRequestBody(method: String) = method != "GET" && method != "HEAD"
}

object ThrowHelper {
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    fun invalidArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun nullPointer(message: String): Nothing = throw NullPointerException(message)
}

class EmptyTags {
    companion object {
        @JvmField
        val INSTANCE = emptyMap<Class<*>, Any>()
    }
}
