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
        /** execute: the body is read whole and the response closed. */
        fun e() = call.execute().use { Response(it.isSuccessful, it.body?.bytes()?.let(::Body)) }
    }

    /** W is isSuccessful, N the body or null. */
    class Response(val W: Boolean, val N: Body?)

    class Body(private val bytes: ByteArray) {
        fun b() = bytes
    }
}
