/*
 * Runs DependencyContainer as a download manager against a local HTTP server. The server has a
 * fixed 400 000 byte body, a slow path that sends it in 4096 byte chunks with pauses, and a path
 * that answers 404. Status posts are read from the manager's shared flow filtered by download id.
 * Each test collects them up to the first final status: completed, failed or cancelled.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadManagerTest {
    /**
     * Bytes cycle through 0 to 250, so an offset error in a resumed or chunked write changes the
     * file contents.
     */
    private val body = ByteArray(400_000) { (it % 251).toByte() }
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port; url reads the chosen one back from the server
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/font.ttf") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/slow.ttf") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { out ->
                for (offset in body.indices step 4096) {
                    out.write(body, offset, minOf(4096, body.size - offset))
                    out.flush()
                    Thread.sleep(20)
                }
            }
        }
        createContext("/missing.ttf") { it.sendResponseHeaders(404, -1); it.close() }
        start()
    }
    /**
     * Given only an OkHttpClient, the container acts as the download manager used here.
     */
    private val downloads = DependencyContainer(OkHttpClient())
    /**
     * A new temporary folder per test instance keeps each test's file apart.
     */
    private val file = File(Files.createTempDirectory("fonts").toFile(), "font.ttf")

    @After
    fun stop() {
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private val terminal = { status: Any? -> status is DownloadCompleted || status is DownloadFailed || status is DownloadCancelled }

    /**
     * Turns the manager's shared status flow, read through secondSlot, into a flow of one id's
     * statuses.
     */
    private fun posts(id: Long) = FlowFromBlock(StatusForIdBlock(downloads.secondSlot as MutableSharedFlow<Any?>, null, id), 5)

    /** Collects [flow] from before [start] runs up to its first final status. */
    private fun statuses(flow: Flow<Any?>, start: () -> Unit): List<Any?> = runBlocking(Dispatchers.Default) {
        // UNDISPATCHED starts collecting at once on this thread, so the collector is subscribed
        // before start posts anything to the shared flow.
        val posted = async(start = CoroutineStart.UNDISPATCHED) {
            flow.transformWhile { emit(it); !terminal(it) }.toList()
        }
        start()
        // distinct drops repeated statuses, such as the same progress value posted twice.
        withTimeout(10_000) { posted.await() }.distinct()
    }

    @Test
    fun downloadPostsPendingProgressAndCompletedWithTheBodyOnDisk() {
        val posted = statuses(posts(1)) { downloads.download(1, url("/font.ttf"), file.path) }
        // Pending comes first and Completed with the target file comes last.
        assertEquals(DownloadPending.INSTANCE, posted.first())
        assertEquals(DownloadCompleted(file), posted.last())
        val steps = posted.filterIsInstance<DownloadProgress>().map { it.progress }.filter { it < 1f }.sorted()
        // Distinct progress values below 1 must be more than 0.05 apart, so progress is posted in
        // spaced steps rather than for every chunk.
        assertTrue(steps.isNotEmpty() && steps.zipWithNext().all { (a, b) -> b - a > 0.05f })
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun partialFileIsResumedByTheBytesAlreadyOnDisk() {
        // The first 1000 bytes are already there; the rest must be fetched and appended so that
        // the whole body results.
        file.writeBytes(body.copyOf(1000))
        assertEquals(DownloadCompleted(file), statuses(posts(2)) { downloads.download(2, url("/font.ttf"), file.path) }.last())
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun failuresPostFailedAndLeaveNoFile() {
        // A 404 ends in Failed and leaves no file at the target path.
        val failed = statuses(posts(3)) { downloads.download(3, url("/missing.ttf"), file.path) }.last() as DownloadFailed
        assertEquals("Download request failed", failed.exception.message)
        assertFalse(file.exists())
        // A non-HTTP URL gives a flow that ends with no posts; the failure is kept under its id in
        // fifthSlot.
        val flow = downloads.download(4, "ftp://127.0.0.1/font.ttf", file.path)
        assertEquals(emptyList<Any>(), runBlocking { flow.toList() })
        val refused = (downloads.fifthSlot as Map<*, *>)[4L] as DownloadFailed
        assertTrue(refused.exception.message!!.startsWith("ftp://127.0.0.1/font.ttf is not an URL"))
        // Zero means neither the 404 nor the refused URL touched the font paths.
        assertEquals(0, requests.get())
    }

    @Test
    fun sameIdJoinsTheRunningTransferAndRemovalCancelsIt() {
        val first = downloads.download(5, url("/slow.ttf"), file.path)
        // Waits for the first progress post so the transfer is surely running before it is joined.
        runBlocking { withTimeout(10_000) { first.first { it is DownloadProgress } } }
        // What a progress post counts is already on disk, not held in memory until the end.
        assertTrue(file.length() > 0)
        // A second download with the same id joins the running transfer, as the single request
        // counted below shows.
        val joined = downloads.download(5, url("/slow.ttf"), file.path)
        // Removing the download ends it with Cancelled and deletes the partial file.
        assertEquals(DownloadCancelled.INSTANCE, statuses(joined) { downloads.removeDownload(5) }.last())
        assertEquals(1, requests.get())
        assertFalse(file.exists())
    }
}
