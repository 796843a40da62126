/*
 * Runs one MockWebServer per test. It answers each request by the part of its path after
 * /api/app/, looked up in a map that tests may change at any time, and records every request in
 * arrival order. Paths missing from the map get a 404. The companion builds JSON answers and a
 * five-server country list that the main screen tests rely on.
 */
package de.blinkt.openvpn

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.LinkedBlockingQueue

/** The API in tests: a MockWebServer answering each path of `api/app/` with what a test sets. */
class Backend {
    val server = MockWebServer()
    /**
     * Default answers for paths a test does not set itself; any entry can be replaced by assigning
     * the same key.
     */
    val answers = mutableMapOf(
        "geo-countries" to json(COUNTRIES),
        "ads" to json("""{"android":[{"name":"Home-Banner","key":"b"},{"name":"Rewards","key":"r"},{"name":"RegBox","key":"g"}]}"""),
        "test-api" to json("{}"),
        "send-device-token" to json("{}"),
    )
    /**
     * A thread-safe queue, because the dispatcher adds requests on the server's threads while the
     * test reads them on its own thread.
     */
    val requests = LinkedBlockingQueue<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // For example, "/api/app/login" gives the key "login". A query string stays part
                // of the key, so such a path finds no entry and gets a 404.
                return answers[request.path!!.substringAfter("/api/app/")] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /**
     * The server's root URL without a trailing slash.
     */
    val url get() = server.url("").toString().trimEnd('/')

    fun paths() = requests.map { it.path!!.substringAfter("/api/app/") }

    fun take(path: String): RecordedRequest {
        // Matches by suffix and returns the earliest matching request. This is why tests clear
        // requests before waiting for a repeat of the same path.
        Host.waitFor(path) { requests.any { it.path!!.endsWith(path) } }
        return requests.first { it.path!!.endsWith(path) }
    }

    companion object {
        fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        fun server(city: String, country: String, ip: String, port: String = "1194", main: Int = 0, type: Int = 1, typeName: String = "Standard", obfs: String? = null) =
            """{"city":"$city","country":"$country","ip":"$ip","ovpn_port":"$port","flag":"http://127.0.0.1:9/$country.png",""" +
                """"obfs":${obfs?.let { "\"$it\"" }},"main":$main,"type_number":$type,"type_name":"$typeName"}"""

        fun countries(vararg servers: String) = """{"status":"success","message":null,"countries":[${servers.joinToString(",")}]}"""

        /**
         * New York is the only server with main = 1. Germany has two cities. Frankfurt and
         * Amsterdam are the only type-2 "Streaming" servers, and only Amsterdam has an obfs
         * string.
         */
        val COUNTRIES = countries(
            server("New York", "United States", "127.0.1.1", main = 1),
            server("Berlin", "Germany", "127.0.1.2"),
            server("Frankfurt", "Germany", "127.0.1.3", "1195", type = 2, typeName = "Streaming"),
            server("London", "United Kingdom", "127.0.1.4", "443"),
            server("Amsterdam", "Netherlands", "127.0.1.5", "443", type = 2, typeName = "Streaming", obfs = "scramble obfuscate k"),
        )
    }
}
