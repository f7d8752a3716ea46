// Stand-in for OkHttp's MediaType under the name that the worker imports.
package wj

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class c_2(val mediaType: MediaType) {
    companion object {
        fun a(text: String) = c_2(text.toMediaType())
    }
}
