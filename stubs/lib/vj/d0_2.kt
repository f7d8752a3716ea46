// Stand-in for OkHttp's Request.Builder under the name that the worker imports.
package vj

import li.j_2
import okhttp3.Request

class d0_2 {
    val builder = Request.Builder()

    /** url */
    fun g(url: String?) {
        builder.url(url!!)
    }

    /** post */
    fun e(body: j_2) {
        builder.post(body.body)
    }
}
