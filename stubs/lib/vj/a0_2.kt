// Stand-in for OkHttpClient.Builder under the name that the worker imports.
package vj

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class a0_2 {
    val builder = OkHttpClient.Builder()

    /** connectTimeout */
    fun b(timeout: Long, unit: TimeUnit) {
        builder.connectTimeout(timeout, unit)
    }

    /** readTimeout */
    fun d(timeout: Long, unit: TimeUnit) {
        builder.readTimeout(timeout, unit)
    }

    /** writeTimeout of 30 units, its callers' only value. */
    fun e(unit: TimeUnit) {
        builder.writeTimeout(30L, unit)
    }
}
