// Stand-in for OkHttp's RequestBody under the name that the worker imports.
package li

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class j_2(val body: RequestBody) {
    companion object {
        /** A body of that text. */
        fun c(text: String, mediaType: wj.c_2) = j_2(text.toRequestBody(mediaType.mediaType))
    }
}
