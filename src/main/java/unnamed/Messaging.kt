/*
 * Fetches a messaging token through the device's registration service, built on a small one-shot
 * task type. PendingTask ends once and runs continuations on their executors; continueWithTask
 * passes on the outcome of a task that a continuation returns. IpcClient binds the service on the
 * first send, queues messages until it connects, and completes each request's task when a reply
 * with that id arrives on the main looper. request maps the reply to its Bundle. TokenStep sends
 * the request once the installation id task has ended, and TokenExtractor turns the reply into the
 * token or its error.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** A task that ends once, with a result or an exception; each continuation runs on the executor it names. */
class PendingTask {
    /**
     * Counted down inside the lock after result and exception are set, so once it reads zero both
     * are final.
     */
    private val done = CountDownLatch(1)
    private val listeners = ArrayList<Runnable>()
    private var result: Any? = null
    private var exception: Exception? = null

    fun isComplete() = done.count == 0L

    fun getException(): Exception? = synchronized(this) { exception }

    /** The result; a failed task throws its exception. */
    fun getResult(): Any? = synchronized(this) { exception?.let { throw it }; result }

    /** Waits for the end; a failure comes as an ExecutionException. */
    fun await(): Any? {
        done.await()
        return try {
            getResult()
        } catch (e: Exception) {
            throw ExecutionException(e)
        }
    }

    fun complete(result: Any?, exception: Exception?) {
        // Listeners are copied under the lock and run after it is released, on the completing
        // thread, so they can add continuations without blocking on it.
        val waiting = synchronized(this) {
            this.result = result
            this.exception = exception
            done.countDown()
            listeners.toList()
        }
        waiting.forEach { it.run() }
    }

    private fun whenDone(executor: Executor, action: Runnable) {
        // The check and the add share complete's lock, so a continuation is either in the copied
        // list or sees the end and runs at once; none is lost.
        synchronized(this) {
            if (!isComplete()) {
                listeners.add(Runnable { executor.execute(action) })
                return
            }
        }
        executor.execute(action)
    }

    /** A task of what [continuation] returns, or of the task that it returns when [nested]. */
    private fun chain(executor: Executor, continuation: TaskContinuation, nested: Boolean): PendingTask {
        val next = PendingTask()
        whenDone(executor) {
            try {
                // The continuation gets the finished task, so one that calls getResult rethrows an
                // earlier failure, which the catch below passes on.
                val value = continuation.then(this)
                if (!nested) {
                    next.complete(value, null)
                } else {
                    // A returned value that is not a task makes the cast throw, and next fails
                    // with that exception; otherwise next ends with the inner task's outcome.
                    val inner = value as PendingTask
                    inner.whenDone(DirectExecutor.INSTANCE) { next.complete(inner.result, inner.exception) }
                }
            } catch (e: Exception) {
                next.complete(null, e)
            }
        }
        return next
    }

    fun continueWith(executor: Executor, continuation: TaskContinuation) = chain(executor, continuation, false)

    fun continueWithTask(executor: Executor, continuation: TaskContinuation) = chain(executor, continuation, true)
}

fun interface TaskContinuation {
    fun then(task: PendingTask): Any?
}

object CommonUtils {
    /** Stands for null where a state holder takes no null. */
    @JvmField
    val NULL_VALUE = Any()

    fun failedTask(exception: Exception) = PendingTask().apply { complete(null, exception) }
}

/** The client of the messaging services' token API, which answers through their registration service. */
class ApiClient(private val context: Context, api: Any, options: Any, settings: Any) {
    /**
     * Goes through the one IpcClient of the application; api, options and settings are not kept.
     */
    fun send(data: Bundle) = IpcClient.getInstance(context).request(data)

    companion object {
        @JvmField
        val API = Any()
    }
}

object ApiOptions {
    @JvmField
    val NO_OPTIONS = Any()
}

object ApiSettings {
    @JvmField
    val DEFAULT = Any()
}

/** The app as the messaging setup knows it: its context and the sender id of its project. */
class AppHandle(val applicationContext: Context, val senderId: String) {
    fun checkNotDeleted() {}
}

/** The app's installation id, which the installations server at [serverUrl] gives out once. */
class InstallationsImpl(private val app: AppHandle, private val serverUrl: String) : InstallationsApi {
    private var id: PendingTask? = null

    /**
     * Synchronized and cached: the first call starts the single request, and every later call
     * returns that same task, whatever its outcome.
     */
    @Synchronized
    fun getId() = id ?: PendingTask().also { task ->
        id = task
        val body = JSONObject().put("appId", app.applicationContext.packageName).toString()
        val request = Request.Builder().url("$serverUrl/installations")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // enqueue runs the call off the caller's thread, so the task completes on the client's
        // worker thread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = response.use {
                if (it.isSuccessful) {
                    // The id is the fid field of a successful reply's JSON; any other status fails
                    // with the status in the message.
                    task.complete(JSONObject(it.body!!.string()).getString("fid"), null)
                } else {
                    task.complete(null, IOException("Installation failed: ${it.code}"))
                }
            }

            override fun onFailure(call: Call, e: IOException) = task.complete(null, e)
        })
    }
}

/** What the device's messaging services offer, as the package manager tells it. */
class MessagingMetadata(val context: Context) {
    /** 0 when the services are not installed. */
    fun getGmsVersionCode() = try {
        context.packageManager.getPackageInfo(SERVICES_PACKAGE, 0).longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /** 1 when the services have a service for the registration intent, else 0. */
    fun getIidImplementation() = if (context.packageManager.queryIntentServices(registrationIntent(), 0).isEmpty()) 0 else 1

    companion object {
        const val SERVICES_PACKAGE = "com.google.android.gms"

        /**
         * setPackage limits the intent to that package, so binding reaches only its service.
         */
        fun registrationIntent(): Intent = Intent("com.google.android.c2dm.intent.REGISTER").setPackage(SERVICES_PACKAGE)

        fun defaultSenderId(app: AppHandle) = app.senderId
    }
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name)
}

/** The installation-id route: kind 1 sends the request once the id is there, kind 0 reads the token from the reply. */
class TokenStep(private val owner: DependencyContainer, private val executor: ExecutorService, private val kind: Byte) : TaskContinuation {
    override fun then(task: PendingTask): Any? {
        // The container holds the request in its fourth slot, the app in its second and the
        // ApiClient in its first.
        val request = owner.fourthSlot as RequestModel
        if (kind.toInt() == 0) {
            // Kind 0 does not read the task itself; it returns a task, run on executor, that ends
            // with the token from the task's reply.
            return task.continueWith(executor, TokenExtractor(request))
        }
        // Any kind but 0 fills a new Bundle with the sender id and sends it.
        val data = Bundle()
        // The id task has ended, so fillParams reads its id (or its failure) at once.
        request.fillParams(MessagingMetadata.defaultSenderId(owner.secondSlot as AppHandle), data, true)
        return (owner.firstSlot as ApiClient).send(data)
    }
}

class CloudMessagingRpc(val context: Context, val metadata: MessagingMetadata) {
    fun startRpc(data: Bundle) = IpcClient.getInstance(context).request(data)
}

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()

    companion object {
        @JvmField
        val INSTANCE = DirectExecutor()
    }
}

/** The older services' route: a failed call is sent once more. */
class RpcFallback(private val rpc: CloudMessagingRpc, private val data: Bundle) : TaskContinuation {
    /**
     * A successful task is returned as it is; a failed one is replaced by one repeat with the same
     * data, whose outcome stands even if it fails.
     */
    override fun then(task: PendingTask) = if (task.getException() == null) task else rpc.startRpc(data)
}

/** Talks to the services' registration service through a bound Messenger; replies carry their request's id. */
class IpcClient(val context: Context) : ServiceConnection {
    @JvmField
    var nextRequestId = 0
    private val pending = HashMap<Int, PendingTask>()
    private val unsent = ArrayList<Message>()
    private var service: Messenger? = null
    private var binding = false
    /**
     * Replies arrive on the main looper, and arg1 carries the request id. The task is taken out
     * under the lock and completed outside it; a reply for an id no longer pending is dropped.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { reply ->
        synchronized(this) { pending.remove(reply.arg1) }?.complete(reply.data, null)
        true
    })

    fun send(request: IpcRequest): PendingTask {
        val task = PendingTask()
        // arg1 is the request id, echoed by the reply; replyTo tells the service where to answer.
        val message = Message.obtain(null, request.what, request.id, 0)
        message.data = request.data
        message.replyTo = replies
        synchronized(this) {
            pending[request.id] = task
            val target = service
            if (target != null) {
                target.send(message)
            } else {
                unsent.add(message)
                // One bind at a time: binding stays true until a disconnect, so sends meanwhile
                // only queue; a failed bind returns false, and the next send tries again.
                if (!binding) binding = context.bindService(MessagingMetadata.registrationIntent(), this, Context.BIND_AUTO_CREATE)
            }
        }
        return task
    }

    /** Sends [data] under the next request id; the task ends with the reply's data. */
    fun request(data: Bundle): PendingTask {
        val id = synchronized(this) { nextRequestId++ }
        return send(IpcRequest(id, 1, data, 1.toByte())).continueWith(DirectExecutor.INSTANCE, RpcResultMapper.INSTANCE)
    }

    @Synchronized
    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        val target = Messenger(binder)
        service = target
        unsent.forEach { target.send(it) }
        unsent.clear()
    }

    @Synchronized
    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        binding = false
    }

    companion object {
        private var instance: IpcClient? = null

        @Synchronized
        fun getInstance(context: Context): IpcClient {
            val app = context.applicationContext
            // One client per application: the context is reduced to its application context, so
            // activities share it, and a different application context replaces the instance.
            return instance?.takeIf { it.context === app } ?: IpcClient(app).also { instance = it }
        }
    }
}

class IpcRequest(val id: Int, val what: Int, val data: Bundle, kind: Byte)

/** Turns the IPC reply into the RPC result: the reply's data. */
class RpcResultMapper : TaskContinuation {
    /**
     * getResult rethrows a failed send's exception, so the mapped task fails with it.
     */
    override fun then(task: PendingTask) = task.getResult() as Bundle

    companion object {
        @JvmField
        val INSTANCE = RpcResultMapper()
    }
}

class InlineExecutor(kind: Byte) : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** Reads the token from the reply; a reply without one fails with its error. */
class TokenExtractor(request: RequestModel) : TaskContinuation {
    override fun then(task: PendingTask): Any? {
        val reply = task.getResult() as Bundle
        // A reply with neither token nor error fails with a null message.
        return reply.getString("token") ?: throw IOException(reply.getString("error"))
    }
}
