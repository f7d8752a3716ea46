// Stand-in for OkHttp's Request under the name that the worker imports: the request a builder makes.
package n

import vj.d0_2

class w_2(builder: d0_2) {
    val request = builder.builder.build()
}
