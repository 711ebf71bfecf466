package unnamed

import android.content.Context
import android.os.Bundle
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadFactory

interface PendingTask {
    fun getException(): Exception?

    fun continueWith(executor: Executor, continuation: TaskContinuation): PendingTask

    fun continueWithTask(executor: Executor, continuation: TaskContinuation): PendingTask
}

fun interface TaskContinuation {
    fun then(task: PendingTask): Any?
}

object CommonUtils {
    /** Stands for null where a state holder takes no null. */
    @JvmField
    val NULL_VALUE = Any()

    fun failedTask(exception: Exception): PendingTask = TODO()
}

class ApiClient(context: Context, api: Any, options: Any, settings: Any) {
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

class AppHandle(val applicationContext: Context) {
    fun checkNotDeleted() {}
}

class InstallationsImpl : InstallationsApi {
    fun getId(): PendingTask = TODO()
}

class MessagingMetadata(val context: Context) {
    fun getGmsVersionCode(): Int = TODO()

    fun getIidImplementation(): Int = TODO()

    companion object {
        fun defaultSenderId(app: AppHandle): String = TODO()
    }
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name)
}

class TokenStep(owner: DependencyContainer, executor: ExecutorService, kind: Byte) : TaskContinuation {
    override fun then(task: PendingTask): Any? = TODO()
}

class CloudMessagingRpc(val context: Context, val metadata: MessagingMetadata) {
    fun startRpc(data: Bundle): PendingTask = TODO()
}

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()

    companion object {
        @JvmField
        val INSTANCE = DirectExecutor()
    }
}

class RpcFallback(rpc: CloudMessagingRpc, data: Bundle) : TaskContinuation {
    override fun then(task: PendingTask): Any? = TODO()
}

class IpcClient(val context: Context) {
    @JvmField
    var nextRequestId = 0

    fun send(request: IpcRequest): PendingTask = TODO()

    companion object {
        fun getInstance(context: Context): IpcClient = TODO()
    }
}

class IpcRequest(val id: Int, val what: Int, val data: Bundle, kind: Byte)

class RpcResultMapper : TaskContinuation {
    override fun then(task: PendingTask): Any? = TODO()

    companion object {
        @JvmField
        val INSTANCE = RpcResultMapper()
    }
}

class InlineExecutor(kind: Byte) : Executor {
    override fun execute(command: Runnable) = command.run()
}

class TokenExtractor(request: RequestModel) : TaskContinuation {
    override fun then(task: PendingTask): Any? = TODO()
}
