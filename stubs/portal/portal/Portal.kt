// Stand-in for the building portal's card API, which can't be reached from here: a MockWebServer
// dispatcher that keeps the badges in memory and answers the card paths under
// /<locale>/api/v7/access/<provider>/badges.
package portal

import android.os.Looper
import com.squareup.moshi.Moshi
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf

class Portal : Dispatcher() {
    val badges = mutableListOf<MutableMap<String, String?>>()
    var failing = false
    val server = MockWebServer().also { it.dispatcher = this }
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var lastId = 0

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        val badge = badges.find { it["id"] == path.getOrNull(6) }
        return when {
            failing || path.subList(1, 6) != listOf("api", "v7", "access", "salto", "badges") -> reply(null, 500)
            request.method == "GET" -> reply(badges)
            path.size == 6 -> reply(mutableMapOf<String, String?>("id" to "${++lastId}", "state" to "active",
                "invitationCode" to "$lastId:${UUID.randomUUID()}").also { badges += it })
            badge == null -> reply(null, 404)
            request.method == "DELETE" -> reply(badge.also { badges -= it })
            else -> reply(badge.also { it["state"] = "active" })
        }
    }

    private fun reply(body: Any?, code: Int = 200) = MockResponse().setResponseCode(code).setBody(json.toJson(body))

    /** Points the fixed portal host of Koin's client at this server. */
    fun pointKoinHere() {
        val client = GlobalContext.get().get<OkHttpClient>().newBuilder().addInterceptor {
            val url = it.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            it.proceed(it.request().newBuilder().url(url).build())
        }.build()
        loadKoinModules(module(override = true) { single { client } })
    }

    /** Runs the main looper, where the answers are handled, until [done] holds or time is up. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }
}
