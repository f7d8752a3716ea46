// Stand-in for OkHttpClient under the name that the worker imports: a thin facade handing on to
// OkHttp, with the call and response it gives back.
package vj

import n.w_2
import okhttp3.OkHttpClient

class b0_2(builder: a0_2 = a0_2()) {
    private val client: OkHttpClient = builder.builder.build()

    /** newCall */
    fun a(request: w_2) = Call(client.newCall(request.request))

    class Call(private val call: okhttp3.Call) {
        /** execute: the caller closes the response, or reads its body whole. */
        fun e() = Response(call.execute())
    }

    /** W is isSuccessful, N the body or null. */
    class Response(response: okhttp3.Response) : java.io.Closeable by response {
        val W = response.isSuccessful
        val N = response.body?.let(::Body)
    }

    class Body(private val body: okhttp3.ResponseBody) {
        /** bytes: reads the body whole and closes it. */
        fun b() = body.bytes()
    }
}
