/*
 * Runs the real worker against a MockWebServer that acts as both the track API and the file host.
 * Each test changes the mutable status and progress fields before startDownload. It then polls the
 * work state, the row, the saved MP3's tag and the shadowed notification.
 */
package com.zennonex.internal.download

import android.app.NotificationManager
import android.content.Context
import android.text.format.Formatter
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.mpatric.mp3agic.ID3v23Tag
import com.mpatric.mp3agic.Mp3File
import com.zennonex.internal.worker.DownloadWorker
import database.DownloadEntity
import db.DatabaseInstance
import md.TrackModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * These are read on every request, so set them before starting. A non-200 trackStatus also
     * empties the /download body.
     */
    private var trackStatus = 200
    private var progress = 3
    private var fileStatus = 200

    // An ID3v2.3 tag, then 40 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono).
    private val mp3 = ID3v23Tag().apply { composer = "Cid" }.toBytes() + ByteArray(40 * 417).also {
        // Only the first four bytes of each 417-byte frame are set. 417 is the unpadded frame
        // length: 144 × 128000 / 44100, rounded down.
        for (frame in it.indices step 417) byteArrayOf(-1, -5, -112, -60).copyInto(it, frame)
    }
    private val cover = byteArrayOf(1, 2, 3, 4)

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Links in the /download body come from server.url, which starts the server on first
            // use, so the worker's follow-up requests come back here. Any other path, /cover
            // included, gets the cover bytes.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/download" -> MockResponse().setResponseCode(trackStatus).setBody(
                    if (trackStatus != 200) "" else """{"metadata": {"success": true, "id": "t1",
                        "artists": "Ann", "title": "Song", "album": "Album", "cover": "${server.url("/cover")}",
                        "releaseDate": "2021-05-04"}, "link": "${server.url("/song")}", "dlink": "d1"}"""
                )
                "/progress" -> MockResponse().setBody("""{"progress": $progress, "error": 0, "title": "Song"}""")
                "/song" -> MockResponse().setResponseCode(fileStatus).setHeader("ETag", "\"e1\"").also {
                    // A HEAD gets the status and ETag without the MP3.
                    if (request.method == "GET") it.setBody(Buffer().write(mp3))
                }
                else -> MockResponse().setBody(Buffer().write(cover))
            }
        }
        // server.url ends with a slash, which is trimmed here so the stored base has none.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_url", server.url("").toString().trimEnd('/')).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Lazy because the TemporaryFolder root exists only once the rule runs for a test, and
     * newFolder must run just once per test.
     */
    private val request by lazy {
        DownloadRequest(TrackModel("t1"), File(folder.root, "tmp").path, "song", folder.newFolder("music").path, "a.mp3", "music")
    }

    private val dao get() = DatabaseInstance.getInstance(context).downloadDao()

    /**
     * Makes up to 300 reads, 50 ms apart, about 15 s in all. Returns the first value that done
     * accepts, or else fails with timed out.
     */
    private fun <T> poll(read: () -> T, done: (T) -> Boolean): T {
        repeat(300) { read().let { if (done(it)) return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun finish(id: UUID) = poll({ WorkManager.getInstance(context).getWorkInfoById(id).get()!! }) { it.state.isFinished }

    /** The failed row, which the worker writes without waiting for it. */
    private fun failedRow(): DownloadEntity {
        assertEquals(WorkInfo.State.FAILED, finish(startDownload(context, request)).state)
        // The !! can't fire, because startDownload inserts the row before it enqueues the work.
        return poll({ dao.find(request.id)!! }) { it.status == "FAILED" }
    }

    @Test
    fun downloadsTaggedTrackAndNotifies() {
        val info = finish(startDownload(context, request, notificationConfig = NotificationConfig(enabled = true)))

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val row = dao.find(request.id)!!
        // The cover is kept as its URL, and the ETag keeps its quotes.
        assertEquals(listOf("SUCCESS", "Song", "Ann", "Album", "2021-05-04", "${server.url("/cover")}", "\"e1\""),
            listOf(row.status, row.title, row.artists, row.album, row.releaseDate, row.cover, row.eTag))
        assertEquals(listOf(mp3.size.toLong(), mp3.size.toLong()), listOf(row.totalBytes, row.downloadedBytes))
        val tag = Mp3File(File(request.path, "a.mp3").path).id3v2Tag
        // Expects year 2021 from releaseDate and composer Cid from the downloaded file's own tag,
        // so tagging must keep the existing frames.
        assertEquals(listOf("Song", "Ann", "2021", "Album", "Cid"),
            listOf(tag.title, tag.artist, tag.year, tag.album, tag.composer))
        assertArrayEquals(cover, tag.albumImage)
        assertFalse(File(request.tempPath, "a.mp3").exists())
        // takeRequest goes in arrival order: the id body must come first, then the dlink one, and
        // each is matched as exact text.
        assertEquals("{\"id\": \"t1\"}", server.takeRequest().body.readUtf8())
        assertEquals("{\"dlink\": \"d1\"}", server.takeRequest().body.readUtf8())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(request.id)
        assertEquals(Formatter.formatFileSize(context, mp3.size.toLong()), shadowOf(notification).contentText)
    }

    @Test
    fun requestIdDependsOnUrlPathAndFileName() {
        fun id(url: String, path: String, fileName: String, track: String = "t1") =
            DownloadRequest(TrackModel(track), track, url, path, fileName, track).id
        // Changing the track, which here also fills the temp folder and the last argument, leaves
        // the id unchanged.
        assertEquals(id("u", "p", "f"), id("u", "p", "f", track = "t2"))
        assertNotEquals(id("u", "p", "f"), id("u2", "p", "f"))
        assertNotEquals(id("u", "p", "f"), id("u", "p2", "f"))
        assertNotEquals(id("u", "p", "f"), id("u", "p", "f2"))
    }

    @Test
    fun workWithoutRequestFails() {
        val work = OneTimeWorkRequestBuilder<DownloadWorker>().build()
        WorkManager.getInstance(context).enqueue(work)

        val info = finish(work.id)
        assertEquals(WorkInfo.State.FAILED, info.state)
        // With no input data, the worker fails and puts this message under key_exception.
        assertEquals("WorkInputData failed to deserialize", info.outputData.getString("key_exception"))
    }

    @Test
    fun unknownTrackFails() {
        trackStatus = 404
        assertEquals("unable to get the downloadable url", failedRow().failureReason)
    }

    @Test
    fun unfinishedConversionFailsWithoutFetchingFile() {
        progress = 0
        assertEquals("unable to get download link", failedRow().failureReason)
        // Pins how many requests the worker sends before it gives up; changing its polling changes
        // this count.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun missingFileFails() {
        fileStatus = 404
        // /song answers 404 to HEAD and GET alike, and the reason must carry the code.
        assertTrue(failedRow().failureReason.contains("404"))
    }
}
