/*
 * Runs one real download under Robolectric. The api_url preference points the worker at the API,
 * and the test polls WorkManager until the work ends before it reads the row and the tag.
 */
package com.zennonex.internal.download

import android.content.Context
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.mpatric.mp3agic.Mp3File
import db.DatabaseInstance
import md.TrackModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start as the app runs it: downloads track -Dtrack from the track API at -Dapi into
 * target/music, then prints the work's state, the row and the saved file's tags.
 * Run: mvn -q test -Dtest=DownloadExample -Dtrack=1001
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun download() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_url", System.getProperty("api", "http://127.0.0.1:8080")).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val track = System.getProperty("track", "1001")
        // Arguments two to five are the temp folder, url, final folder and file name; the url here
        // is just the track id. Since the id depends on url, folder and file name, rerunning a
        // track replaces its row.
        val request = DownloadRequest(
            TrackModel(track), File("target/tmp").absolutePath, track,
            File("target/music").absolutePath, "$track.mp3", "music"
        )

        val id = startDownload(context, request)
        var work = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
        // Unlike DownloadTest's poll, this has no time limit: it loops while the work is
        // unfinished, checking every 100 ms.
        while (!work.state.isFinished) {
            Thread.sleep(100)
            work = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
        }
        // The worker stores a failure without waiting for it.
        Thread.sleep(500)

        println("work: ${work.state} ${work.outputData.keyValueMap}")
        println("row: ${DatabaseInstance.getInstance(context).downloadDao().find(request.id)}")
        val file = File(request.path, request.fileName)
        if (file.exists()) {
            Mp3File(file.path).id3v2Tag.run {
                println("$file: title=$title, artist=$artist, album=$album, year=$year, cover=${albumImage?.size} bytes")
            }
        }
    }
}
