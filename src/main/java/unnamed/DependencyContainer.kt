/*
 * Holds up to five untyped slots whose meaning is fixed by the byte `kind` that each constructor
 * sets, and each method casts the slots to the types its role needs. As a restricted lookup (kind
 * 8), it checks every request against key sets built from a ComponentSpec before forwarding to a
 * delegate. As a download manager (kind 5), `download` registers a lazily started job, and that
 * job runs `downloadAndWrite` and `writeToFile` and ends in `removeDownload`, with every status
 * recorded through `postResult`. Other kinds build HTTP requests, request tokens, create a view
 * model lazily or keep saved state. The slot casts fail if a method is called on an instance whose
 * constructor filled the slots for another role.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSource
import okio.buffer
import okio.sink

/**
 * One class serving several roles; [kind] tells which one an instance plays
 * and how the five slots below are to be read.
 */
class DependencyContainer : InstanceProvider, InstanceFactory, ComponentLookup, LazyValue {
    /**
     * Set once by the chosen constructor: 0, 2, 3, 4, 5, 7, 8, 9 or 12, or any byte passed to the
     * six-argument constructor. `get()` branches on 1 and 6 and treats every other value alike.
     */
    @JvmField
    val kind: Byte

    /**
     * Kind 8: keys allowed for `get`. Kind 5: the OkHttpClient. Kind 7: the built URL. Kind 12:
     * the model class. Kind 9: the current values.
     */
    @JvmField
    var firstSlot: Any? = null
    /**
     * Kind 8: keys allowed for `getProvider`. Kind 5: the shared status flow. Kind 7: the method
     * name. Kind 3: the app handle.
     */
    @JvmField
    var secondSlot: Any? = null
    /**
     * Kind 8: keys allowed for `getDeferred`. Kind 5: the IO coroutine scope. Kind 7: the headers
     * builder. Kind 3: the installations API.
     */
    @JvmField
    var thirdSlot: Any? = null
    /**
     * Kind 8: keys allowed for `setOf`. Kind 5: active downloads by id. Kind 7: the request body.
     * Kind 3: the request model.
     */
    @JvmField
    var fourthSlot: Any? = null
    /**
     * Kind 8: the delegate lookup. Kind 5: the latest status per id. Kind 12: the cached view
     * model. Kind 3: the messaging metadata.
     */
    @JvmField
    var fifthSlot: Any? = null

    /** Kind 8: the event types that its component publishes. */
    private var allowedEvents: Set<*>? = null

    /** Restricted lookup: only the dependencies declared by [spec] are served from [delegate]. */
    constructor(spec: ComponentSpec, delegate: ComponentLookup) {
        kind = 8
        // Each declared dependency goes into exactly one of these sets, and the lookup methods
        // then check only their own set.
        val directDependencies = HashSet<Any?>()
        val providerDependencies = HashSet<Any?>()
        val deferredDependencies = HashSet<Any?>()
        val setDependencies = HashSet<Any?>()
        val setProviderDependencies = HashSet<Any?>()
        val dependencies = spec.dependencies
        val publishedEvents = spec.publishedEvents
        // Injection 0 goes to the set dependencies when type is 2, otherwise to the direct ones.
        // Injection 2 always goes to the deferred ones. Any other injection goes to the set
        // providers when type is 2, otherwise to the providers. For example, injection 1 with type
        // 0 ends in `providerDependencies`, and injection 0 with type 2 ends in `setDependencies`.
        for (dependency in dependencies as Set<DependencySpec>) {
            val injection = dependency.injection
            val type = dependency.type
            val isDirect = injection.toInt() == 0
            val key = dependency.key
            if (isDirect) {
                if (type.toInt() == 2) {
                    setDependencies.add(key)
                    continue
                }
                directDependencies.add(key)
                continue
            }
            if (injection.toInt() == 2) {
                deferredDependencies.add(key)
                continue
            }
            if (type.toInt() == 2) {
                setProviderDependencies.add(key)
                continue
            }
            providerDependencies.add(key)
        }
        // A component that publishes events is allowed to ask for EventPublisher directly, even if
        // it did not declare it, so the wrapping in `get(Class)` is reachable.
        if (!publishedEvents.isEmpty()) {
            directDependencies.add(QualifiedKey.of(EventPublisher::class.java))
        }
        firstSlot = Collections.unmodifiableSet(directDependencies)
        secondSlot = Collections.unmodifiableSet(providerDependencies)
        thirdSlot = Collections.unmodifiableSet(deferredDependencies)
        fourthSlot = Collections.unmodifiableSet(setDependencies)
        Collections.unmodifiableSet(setProviderDependencies)
        // Read only by `get(Class)`, which hands these event types to RestrictedEventPublisher.
        allowedEvents = Collections.unmodifiableSet(publishedEvents)
        fifthSlot = delegate
    }

    /**
     * The type is turned into a QualifiedKey and checked against `firstSlot`, the same set used by
     * `get(QualifiedKey)`. Undeclared types go to ExceptionHelper with the message parts instead
     * of the delegate.
     */
    override fun get(type: Class<*>): Any? {
        if ((firstSlot as Set<*>).contains(QualifiedKey.of(type))) {
            val value = (fifthSlot as ComponentLookup).get(type)
            // For EventPublisher the caller receives a RestrictedEventPublisher around the
            // delegate's object, which publishes only the events that the component declares.
            if (type != EventPublisher::class.java) {
                return value
            }
            val publisher = value as EventPublisher
            return RestrictedEventPublisher(allowedEvents!!, publisher)
        }
        ExceptionHelper.throwFormatted(type, ".", "Attempting to request an undeclared dependency ")
        return null
    }

    /**
     * Each lookup checks its own set before forwarding to the delegate in `fifthSlot`: `setOf`
     * checks `fourthSlot`, `getDeferred` checks `thirdSlot`, `getProvider` checks `secondSlot` and
     * `get` checks `firstSlot`.
     */
    override fun setOf(key: QualifiedKey): Set<*>? {
        if ((fourthSlot as Set<*>).contains(key)) {
            return (fifthSlot as ComponentLookup).setOf(key)
        }
        ExceptionHelper.throwFormatted(key, ">.", "Attempting to request an undeclared dependency Set<")
        return null
    }

    /**
     * Converts the class with QualifiedKey.of, so it is checked exactly like an explicit key.
     */
    override fun getProvider(type: Class<*>): ComponentProvider? {
        return getProvider(QualifiedKey.of(type))
    }

    override fun getDeferred(key: QualifiedKey): DeferredComponent? {
        if ((thirdSlot as Set<*>).contains(key)) {
            return (fifthSlot as ComponentLookup).getDeferred(key)
        }
        ExceptionHelper.throwFormatted(key, ">.", "Attempting to request an undeclared dependency Deferred<")
        return null
    }

    override fun getProvider(key: QualifiedKey): ComponentProvider? {
        if ((secondSlot as Set<*>).contains(key)) {
            return (fifthSlot as ComponentLookup).getProvider(key)
        }
        ExceptionHelper.throwFormatted(key, ">.", "Attempting to request an undeclared dependency Provider<")
        return null
    }

    override fun get(key: QualifiedKey): Any? {
        if ((firstSlot as Set<*>).contains(key)) {
            return (fifthSlot as ComponentLookup).get(key)
        }
        ExceptionHelper.throwFormatted(key, ".", "Attempting to request an undeclared dependency ")
        return null
    }

    /**
     * Returns a flow of statuses for `id`. If a download with that id is still in the active map,
     * no second download is started, and the caller only gets a new status flow for the running
     * one.
     */
    fun download(id: Long, url: String, path: String): Flow<Any?> {
        val events = this.secondSlot as MutableSharedFlow<Any?>
        val activeDownloads = this.fourthSlot as ConcurrentHashMap<Long, ActiveDownload>

        if (activeDownloads.containsKey(id)) {
            val statusBlock = StatusForIdBlock(events, null, id)
            return FlowFromBlock(statusBlock, 5.toByte()).distinctUntilChanged()
        }

        // UrlBuilder signals a malformed URL or an unsupported scheme with
        // IllegalArgumentException, which becomes null here.
        val parsedUrl = try {
            UrlBuilder().run {
                parse(null, url)
                build()
            }
        } catch (_: IllegalArgumentException) {
            null
        }

        // For a bad URL the returned flow emits nothing; the DownloadFailed status reaches the
        // per-id map and the launched block through `postResult`.
        return if (parsedUrl == null) {
            val errorStatus = DownloadFailed(IllegalArgumentException("$url is not an URL: expected URL scheme 'http' or 'https'"))
            postResult(id, errorStatus)
            emptyFlow()
        } else {
            // A fresh no-argument instance starts as a GET request with empty headers, and only
            // its URL slot is filled before it is wrapped in RequestModel.
            val requestBuilder = DependencyContainer()
            requestBuilder.firstSlot = parsedUrl

            val request = RequestModel(requestBuilder)
            // Pending is recorded before the job exists, so a status for this id is already in the
            // map when the flow is returned.
            postResult(id, DownloadPending.INSTANCE)

            // LAZY keeps the job from running until it has been registered in the active map
            // below.
            val coroutineJob = CoroutineLauncher.launch(
                this.thirdSlot as CoroutineScope,
                null,
                CoroutineStart.LAZY,
                DownloadBlock(this, id, request, path, null),
                1
            )

            // The id key is used for the duplicate check above and for removal in removeDownload. The job starts
            // once it is in the map, so its own removal at its end cannot come first; a call that finds the id
            // already taken by a concurrent one drops its unstarted job.
            if (activeDownloads.putIfAbsent(id, ActiveDownload(coroutineJob, url, path)) == null) coroutineJob.start()
            else coroutineJob.cancel(null)

            // The status flow is filtered for this id, and distinctUntilChanged drops a status
            // equal to the one just emitted.
            val statusBlock = StatusForIdBlock(events, null, id)
            FlowFromBlock(statusBlock, 5.toByte()).distinctUntilChanged()
        }
    }

    /**
     * Builds a new component on every call from the factories in the slots. Kind 1 builds an
     * EventScheduler, kind 6 a SessionComponent, and any other kind a ReporterComponent.
     */
    override fun get(): Any? {
        when (kind.toInt()) {
            1 -> {
                val executor = (firstSlot as InstanceProvider).get() as Executor
                val backends = (secondSlot as InstanceProvider).get() as BackendLookup
                val workScheduler = (thirdSlot as WorkSchedulerRef).get() as WorkSchedulerRef
                val eventStore = (fourthSlot as InstanceProvider).get() as EventStorage
                val guard = (fifthSlot as InstanceProvider).get() as EventStorage
                return EventScheduler(executor, backends, workScheduler, eventStore, guard)
            }

            6 -> {
                val timeProvider = (firstSlot as InstanceFactory).get() as TimeProvider
                val installations = (secondSlot as InstanceFactory).get() as InstallationsApi
                val appInfo = (thirdSlot as InstanceFactory).get() as AppInfoSource
                val settings = (fourthSlot as InstanceFactory).get() as SessionSettings
                val store = (fifthSlot as InstanceFactory).get() as SessionStore
                return SessionComponent(timeProvider, installations, appInfo, settings, store)
            }

            else -> {
                // Unlike the other four inputs, the app is read directly from a ValueBox instead
                // of through a factory.
                val app = (firstSlot as ValueBox).value as AppHandle
                val installations = (secondSlot as InstanceFactory).get() as InstallationsApi
                val reporter = (thirdSlot as InstanceFactory).get() as EventReporter
                val settings = (fourthSlot as InstanceFactory).get() as ReportSettings
                val context = (fifthSlot as InstanceFactory).get() as CoroutineContext
                return ReporterComponent(app, installations, reporter, settings, context)
            }
        }
    }

    /** Creates the view model on first access and caches it afterwards. */
    override fun getValue(): Any? {
        // The model is cached in fifthSlot, so the three producers run only on first access.
        val cached = this.fifthSlot as ViewModelInstance?
        if (cached == null) {
            // The producers run in this order: store, then factory, then extras.
            val store = (secondSlot as ValueProducer).produce() as ViewModelStoreRef
            val factory = (thirdSlot as ValueProducer).produce() as ViewModelFactoryRef
            val extras = (fourthSlot as ValueProducer).produce() as CreationExtrasRef
            val provider = ViewModelProviderImpl(store, factory, extras)
            val modelClass = this.firstSlot as KClass<*>
            val name = modelClass.qualifiedName
            if (name != null) {
                // The key is the default prefix plus the qualified class name, so each class
                // always maps to the same entry in the store.
                val model = provider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + name)
                this.fifthSlot = model
                return model
            }
            // `qualifiedName` is null for local and anonymous classes, which ends here without
            // caching anything.
            ThrowHelper.illegalArgument("Local and anonymous classes can not be ViewModels")
            return null
        }
        return cached
    }

    /**
     * Runs inside the job launched by `download`. Every path ends in `removeDownload`, and every
     * outcome is reported through `postResult`.
     */
    suspend fun downloadAndWrite(id: Long, request: RequestModel, path: String) {
        try {
            val call = HttpCall(this.firstSlot as OkHttpClient, request)
            val response = HttpCalls.await(call) as Closeable
            response.use {
                val httpResponse = it as HttpResponse
                // Any code other than 200, including a partial-content reply, is treated as a
                // failure and handled by the catch below.
                if (httpResponse.code != 200) {
                    throw DownloadException("Download request failed", 0.toByte())
                }
                val data = httpResponse.body
                val source = data.source()
                val size = data.contentLength()

                writeToFile(id, source, size, path)
            }
        } catch (exception: Exception) {
            // The file is deleted on any exception, including cancellation, so a later download
            // with this path starts from an empty file.
            try {
                File(path).delete()
            } catch (_: Exception) {}

            // Cancellation is reported and then rethrown so the coroutine ends as cancelled. All
            // other exceptions are only reported as DownloadFailed.
            if (exception is CancellationException) {
                postResult(id, DownloadCancelled.INSTANCE)
                throw exception
            } else {
                postResult(id, DownloadFailed(exception))
            }
        } finally {
            // Runs on success too, which frees the id so a later `download` call with it starts a
            // new transfer.
            removeDownload(id)
        }
    }

    /**
     * Also cancels a running download when called from outside its job. An id that is not in the
     * map is ignored.
     */
    fun removeDownload(id: Long) {
        val activeDownloads = this.fourthSlot as ConcurrentHashMap<Long, ActiveDownload>

        val removedItem = activeDownloads.remove(id)
        if (removedItem != null) {
            removedItem.job.cancel(null)
        }
    }

    fun getDeferred(type: Class<*>): DeferredComponent? {
        return getDeferred(QualifiedKey.of(type))
    }

    /** Replaces any existing values of the header [name] with [value]. */
    fun header(name: String, value: String) {
        // The name and value are checked before `removeAll`, so the existing values are removed
        // only after both checks have run.
        val headers = this.thirdSlot as Headers.Builder
        HeaderChecks.checkName(name)
        HeaderChecks.checkValue(value, name)
        headers.removeAll(name)
        HeaderChecks.addUnchecked(headers, name, value)
    }

    /** Reads the manifest flag that enables the installation id path. */
    fun isInstallationIdEnabled(): Boolean {
        // `checkNotDeleted` runs before the application context is read.
        val app = this.secondSlot as AppHandle
        app.checkNotDeleted()
        val context = app.applicationContext
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val metaData = applicationInfo.metaData
                // A missing metadata bundle, a missing key or NameNotFoundException all lead to
                // false.
                if (metaData != null && metaData.containsKey("firebase_messaging_installation_id_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_messaging_installation_id_enabled")
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {}
        return false
    }

    /**
     * An empty method is rejected. POST, PUT, PATCH, PROPPATCH, QUERY and REPORT are rejected
     * without a body, and any method that HttpMethodRules does not permit a body for is rejected
     * with one. For example, "GET" with a null body is stored, while "POST" with a null body is
     * not. The method and body are stored only after these checks pass.
     */
    fun method(method: String, body: RequestBody?) {
        if (method.length > 0) {
            if (body == null) {
                if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" ||
                    method == "QUERY" || method == "REPORT"
                ) {
                    ThrowHelper.invalidArgument("method $method must have a request body.")
                    return
                }
            } else if (!HttpMethodRules.permitsRequestBody(method)) {
                ThrowHelper.invalidArgument("method $method must not have a request body.")
                return
            }
            this.secondSlot = method
            this.fourthSlot = body
            return
        }
        ThrowHelper.illegalArgument("method.isEmpty() == true")
    }

    /**
     * The synchronized map keeps only the latest status per id. The block is launched on the scope
     * in `thirdSlot` with that map.
     */
    fun postResult(id: Long, state: DownloadStatus) {
        val statuses = this.fifthSlot as MutableMap<Long, DownloadStatus>

        statuses.put(id, state)
        CoroutineLauncher.launch(this.thirdSlot as CoroutineScope, null, null, SuspendBlock(this, statuses, null, 16.toByte()), 3)
    }

    /**
     * Appends to a partial file (skipping the bytes already on disk) or
     * rewrites it when it is empty or already complete.
     */
    suspend fun writeToFile(id: Long, source: BufferedSource, contentLength: Long, path: String) {
        // Example: with `contentLength` 1000, a 400-byte file is opened for appending and 400
        // source bytes are skipped. A 1000-byte file is truncated, so the length read at position
        // is 0 and the whole body is written again.
        val outputFile = File(path)
        // Complete means the file exists and holds exactly `contentLength` bytes.
        val isComplete = outputFile.exists() && outputFile.length() == contentLength

        val outputStream = if (outputFile.length() == 0L || isComplete) FileOutputStream(
            outputFile,
            false
        ) else FileOutputStream(outputFile, true)

        val bufferedSink = outputStream.sink().buffer()
        val buffer = bufferedSink.buffer

        // This is read after the stream is opened, so a truncated file gives 0 and an appended one
        // gives its current size.
        var currentPosition = outputFile.length()
        try {
            source.skip(currentPosition)
            // Each read moves up to 8192 bytes into the sink's buffer, and `emit` writes them to
            // the file before the next read.
            var readSize = source.read(buffer, 8192L)
            val isUnknownLength = contentLength == -1L
            var lastReportedProgress = 0f

            while (readSize != -1L) {
                bufferedSink.emit()
                // Checked once per chunk, so cancellation throws here, and the catch in
                // `downloadAndWrite` deletes the file.
                coroutineContext.ensureActive()
                currentPosition += readSize
                readSize = source.read(buffer, 8192L)
                if (!isUnknownLength) {
                    // Progress counts the skipped bytes as well. It is posted after more than 5
                    // percentage points or at exactly 1. For example, with `contentLength` 100000,
                    // the first 8192 bytes give 0.08 and are reported. With `contentLength` -1, no
                    // progress is posted at all.
                    val progress = currentPosition.toFloat() / contentLength
                    val hasProgressChanged = progress - lastReportedProgress > 0.05f

                    if (hasProgressChanged || progress == 1f) {
                        postResult(id, DownloadProgress(progress))
                        lastReportedProgress = progress
                    }
                }
            }

            // Success means the total equals `contentLength`, or the length is unknown and at
            // least one byte was counted. For example, 900 of 1000 bytes gives a TransferException
            // failure.
            if (currentPosition == contentLength || currentPosition > 0 && contentLength == -1L) {
                postResult(id, DownloadCompleted(outputFile))
            } else {
                postResult(id, DownloadFailed(TransferException("Error while write remote source: bytes mismatch", 8.toByte())))
            }
        } finally {
            // Both the source and the sink are closed whether the loop finished or threw.
            source.close()
            bufferedSink.close()
        }
    }

    /**
     * Uses the installation id path when the manifest flag is set and the GMS version code is at
     * least 261200000. That path fetches the id, then runs two TokenStep stages on a new
     * single-thread executor.
     */
    fun requestToken(): PendingTask {
        val installationIdEnabled = isInstallationIdEnabled()
        if (installationIdEnabled && (this.fifthSlot as MessagingMetadata).getGmsVersionCode() >= 261200000) {
            val service = Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
            return (this.thirdSlot as InstallationsImpl).getId()
                .continueWithTask(service, TokenStep(this, service, 1.toByte()))
                .continueWithTask(service, TokenStep(this, service, 0.toByte()))
        }
        // Otherwise `fillParams` fills the bundle, and an InterruptedException or
        // ExecutionException becomes a failed task instead of propagating.
        val request = this.fourthSlot as RequestModel
        val senderId = MessagingMetadata.defaultSenderId(request.app as AppHandle)
        val bundle = Bundle()
        val task: PendingTask = run {
            try {
                request.fillParams(senderId, bundle, installationIdEnabled)
            } catch (e: InterruptedException) {
                return@run CommonUtils.failedTask(e)
            } catch (e: ExecutionException) {
                return@run CommonUtils.failedTask(e)
            }
            val rpc = request.rpc as CloudMessagingRpc
            val executor = DirectExecutor.INSTANCE
            val metadata = rpc.metadata
            // Below version code 12000000, the RPC path is used only when an IID implementation is
            // reported, and a missing one gives a failed MISSING_INSTANCEID_SERVICE task. From
            // 12000000 up, the request goes through the IPC client.
            if (metadata.getGmsVersionCode() < 12000000) {
                if (metadata.getIidImplementation() != 0) {
                    rpc.startRpc(bundle).continueWithTask(executor, RpcFallback(rpc, bundle))
                } else {
                    CommonUtils.failedTask(IOException("MISSING_INSTANCEID_SERVICE"))
                }
            } else {
                val client = IpcClient.getInstance(rpc.context)
                // The increment runs under the client's lock, so concurrent callers get distinct
                // request ids.
                val requestId = synchronized(client) {
                    client.nextRequestId++
                }
                client.send(IpcRequest(requestId, 1, bundle, 1.toByte())).continueWith(executor, RpcResultMapper.INSTANCE)
            }
        }
        // Every legacy branch, including the failed ones, passes through TokenExtractor on an
        // InlineExecutor.
        return task.continueWith(InlineExecutor(1.toByte()), TokenExtractor(request))
    }

    /**
     * A null transformer goes to ThrowHelper before any work is done. Otherwise the event is
     * stamped with both clocks, and its payload is transformed and encoded. The transport context
     * takes the event's priority, and the scheduling is handed to the scheduler's executor.
     */
    fun schedule(event: TransportEvent, callback: ScheduleCallback) {
        val runtime = this.fifthSlot as TransportRuntimeRef
        val transportContext = this.firstSlot as TransportContextRef
        val name = this.secondSlot as String
        val transformer = this.fourthSlot as PayloadTransformer?
        if (transformer != null) {
            val encoding = this.thirdSlot as PayloadEncoding
            val scheduler = runtime.scheduler
            val prioritizedContext = transportContext.withPriority(event.priority)
            val builder = EventBuilder()
            builder.metadata = HashMap()
            builder.eventMillis = runtime.eventClock.getTime()
            builder.uptimeMillis = runtime.uptimeClock.getTime()
            builder.transportName = name
            builder.encodedPayload = EncodedPayload(encoding, transformer.apply(event.payload) as ByteArray)
            builder.code = null
            val productData = event.productData
            if (productData != null) {
                // The product id is copied only when the event carries product data.
                builder.productId = productData.productId
            }
            val internalEvent = builder.build()
            scheduler.executor.execute(ScheduleTask(scheduler, prioritizedContext, callback, internalEvent, 0.toByte()))
            return
        }
        ThrowHelper.nullPointer("Null transformer")
    }

    /** Stores [value] under [key] and pushes it to any state holders observing that key. */
    fun set(value: Any?, key: String) {
        // The map stores null as given, while the state holders receive NULL_VALUE in its place.
        // Both holder maps are checked, and a key with no holder is only stored.
        val nullMarker = CommonUtils.NULL_VALUE
        (this.firstSlot as LinkedHashMap<String, Any?>).put(key, value)
        val state = (this.thirdSlot as LinkedHashMap<String, StateCell>).get(key)
        if (state != null) {
            state.updateState(null, value ?: nullMarker)
        }
        val flowState = (this.fourthSlot as LinkedHashMap<String, StateCell>).get(key)
        if (flowState != null) {
            flowState.updateState(null, value ?: nullMarker)
        }
    }

    fun setOf(type: Class<*>): Set<*>? {
        return setOf(QualifiedKey.of(type))
    }

    /** Accepts web socket URLs by mapping their schemes to the HTTP ones. */
    fun url(url: String) {
        var target = url
        if (target.startsWith("ws:", true)) {
            target = "http:" + target.substring(3)
        } else if (target.startsWith("wss:", true)) {
            target = "https:" + target.substring(4)
        }
        val builder = UrlBuilder()
        builder.parse(null, target)
        this.firstSlot = builder.build()
    }

    /**
     * Kind 7 like the no-argument constructor, but with no method, headers or tags set.
     */
    constructor(unused: Boolean) {
        kind = 7
    }

    /**
     * Kind 3, used by `requestToken` and `isInstallationIdEnabled`.
     */
    constructor(context: Context, app: AppHandle, installations: InstallationsApi, request: RequestModel, metadata: MessagingMetadata) {
        kind = 3
        firstSlot = ApiClient(context, ApiClient.API, ApiOptions.NO_OPTIONS, ApiSettings.DEFAULT)
        secondSlot = app
        thirdSlot = installations
        fourthSlot = request
        fifthSlot = metadata
    }

    /**
     * Kind 2: both stores share the same preferences and the same editor.
     */
    constructor(activity: HostActivity) {
        kind = 2
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        val editor = preferences.edit()

        firstSlot = PreferenceStore(preferences, editor)
        secondSlot = PreferenceStore(preferences, editor)
    }

    /**
     * Kind 5: the state used by `download`, `downloadAndWrite`, `writeToFile`, `removeDownload`
     * and `postResult`.
     */
    constructor(client: OkHttpClient) {
        kind = 5
        firstSlot = client
        thirdSlot = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        fourthSlot = ConcurrentHashMap<Long, ActiveDownload>()
        fifthSlot = Collections.synchronizedMap(HashMap<Long, DownloadStatus>())
        // No replay and no buffer, so statuses sent before a collector arrives are not kept here.
        // The per-id map in fifthSlot holds the latest one.
        secondSlot = MutableSharedFlow<Any?>(0, 0, BufferOverflow.SUSPEND)
    }

    /**
     * Kind 9: the initial map is copied, so `set` does not change the caller's map.
     */
    constructor(map: Map<String, Any?>) {
        kind = 9
        firstSlot = LinkedHashMap(map)
        secondSlot = LinkedHashMap<String, Any?>()
        thirdSlot = LinkedHashMap<String, Any?>()
        fourthSlot = LinkedHashMap<String, Any?>()
        fifthSlot = SavedStateSource(this, 1.toByte())
    }

    /**
     * Kind 12: the producers are not called until `getValue` is first used.
     */
    constructor(modelClass: KClass<*>, storeProducer: ValueProducer, factoryProducer: ValueProducer, extrasProducer: ValueProducer) {
        kind = 12
        firstSlot = modelClass
        secondSlot = storeProducer
        thirdSlot = factoryProducer
        fourthSlot = extrasProducer
    }

    /**
     * Stores the five arguments as given under any kind byte.
     */
    constructor(
        data: Any?,
        downloadFunctions: Any?,
        timeoutHandler: Any?,
        coroutineScope: Any?,
        channelFactory: Any?,
        kind: Byte
    ) {
        this.kind = kind
        firstSlot = data
        secondSlot = downloadFunctions
        thirdSlot = timeoutHandler
        fourthSlot = coroutineScope
        fifthSlot = channelFactory
    }

    /**
     * Kind 0: the event flow replays the last value and buffers without limit. The loader job is
     * lazy, so it does not run until something starts it, and the CompletionHandler is attached
     * before the job is stored.
     */
    constructor(source: Flow<Any?>, scope: CoroutineScope) {
        kind = 0
        firstSlot = StateLock()
        val events = MutableSharedFlow<Any?>(1, Int.MAX_VALUE, BufferOverflow.SUSPEND)
        secondSlot = events
        val collector = FlowCollectorBlock(0.toByte(), null, this)
        thirdSlot = MappedFlow(events, collector)
        val loader = SuspendBlock(source, this, null, 2.toByte())
        val job = CoroutineLauncher.launch(scope, null, CoroutineStart.LAZY, loader, 1)
        job.invokeOnCompletion(CompletionHandler(this, 2.toByte()))
        fourthSlot = job
        val emitter = SuspendBlock(1.toByte(), null, this)
        fifthSlot = FlowFromBlock(emitter, 5.toByte())
    }

    /**
     * Kind 7 request defaults: method GET, empty headers and empty tags.
     */
    constructor() {
        kind = 7
        fifthSlot = EmptyTags.INSTANCE
        secondSlot = "GET"
        thirdSlot = Headers.Builder()
    }

    /**
     * Kind 4: default callbacks and an empty listener set around the state source.
     */
    constructor(source: StateSource) {
        kind = 4
        firstSlot = source
        fourthSlot = DefaultCallbacks.INSTANCE
        fifthSlot = EmptyListeners.INSTANCE
    }

    companion object {
        const val ZERO = 0

        /**
         * Returns the task's own exception, or a generic ExecutionException when the task holds
         * none.
         */
        @JvmStatic
        fun exceptionOf(task: PendingTask): Exception? {
            if (task.getException() != null) {
                return task.getException()
            }
            return ExecutionException(RuntimeException("Unexpected Error"))
        }
    }
}
