// Stand-in for Gson under the name that the worker imports: a thin facade handing on to Gson.
package ad

import com.google.gson.Gson

class n_2 {
    private val gson = Gson()

    /** fromJson */
    fun <T> b(type: Class<T>, json: String?): T = gson.fromJson(json, type)
}
