/*
 * Tests the Internet helper against a local HTTP server that the test instance starts as it is
 * built and stops after each test. Each test first calls serve to register canned replies for
 * paths, then calls an Internet method against those paths. Every request the server receives is
 * appended to the shared requests list in arrival order, so the assertions can check both the
 * returned text and what was actually sent.
 */
package talrezo.internet

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.*

class InternetTest {
    // A copy of one received request, with the body read in full inside the handler so that it can
    // be checked after the exchange has closed.
    private class Request(val method: String, val headers: Headers, val body: ByteArray)

    // Indexed in the order the requests arrive; the tests rely on this order.
    private val requests = ArrayList<Request>()
    // Port 0 lets the OS pick a free port, and the server is started before any test body runs.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    // Built from the port that was actually bound, not a fixed one.
    private val base = "http://127.0.0.1:${server.address.port}"

    // JUnit supplies a fresh empty folder for each test.
    @TempDir
    lateinit var dir: File

    // Answers `path` with `body`, `status` and `headers`, and records each request that it gets.
    private fun serve(path: String, body: ByteArray, status: Int = 200, headers: Map<String, String> = emptyMap()) {
        server.createContext(path) { exchange ->
            requests.add(Request(exchange.requestMethod, exchange.requestHeaders, exchange.requestBody.readBytes()))
            headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
            // The length is the exact body size. In this API a length of 0 would mean a chunked
            // reply rather than an empty one.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun getReturnsThePageWithItsLinesJoined() {
        serve("/page", "<p>\nhello</p>\n".toByteArray())
        assertEquals("<p>hello</p>", Internet.get("$base/page"))
        assertEquals("GET", requests.single().method)
    }

    @Test
    fun postSendsAFormOrAJsonBodyInUtf8() {
        serve("/post", "ok".toByteArray())
        assertEquals("ok", Internet.post("$base/post", "a=1&b=2"))
        assertEquals("ok", Internet.post("$base/post", "{\"name\":\"José 张\"}", true))
        // The first element is the form request and the second the JSON request, matching the
        // order of the calls.
        val (form, json) = requests
        assertEquals("POST", form.method)
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", form.headers.getFirst("Content-Type"))
        assertEquals("a=1&b=2", String(form.body, Charsets.UTF_8))
        assertEquals("application/json; charset=UTF-8", json.headers.getFirst("Content-Type"))
        assertEquals("{\"name\":\"José 张\"}", String(json.body, Charsets.UTF_8))
    }

    @Test
    fun cookiePostCarriesTheCookieOfOneReplyIntoTheNextRequest() {
        serve("/login", "welcome".toByteArray(), headers = mapOf("Set-Cookie" to "sid=42"))
        serve("/me", "alice".toByteArray())
        val login = Internet.cookiePost("$base/login", "user=alice")
        // The reply pairs the body text with the Set-Cookie value.
        assertContentEquals(arrayOf("welcome", "sid=42"), login)
        // /me sends no Set-Cookie header, so the second element is an empty string.
        assertContentEquals(arrayOf("alice", ""), Internet.cookiePost("$base/me", "", login[1]))
        assertNull(requests[0].headers.getFirst("Cookie"))
        assertEquals("sid=42", requests[1].headers.getFirst("Cookie"))
    }

    @Test
    fun customPostSendsOwnHeadersContentTypeAndCharset() {
        serve("/custom", "<ok/>".toByteArray(), headers = mapOf("Set-Cookie" to "t=1"))
        val reply = Internet.customPost("$base/custom", "<name>café</name>",
                mapOf("User-Agent" to Internet.MOBILE_USER_AGENT), "xml", "ISO-8859-1")
        assertContentEquals(arrayOf("<ok/>", "t=1"), reply)
        val request = requests.single()
        // Comparing the whole list checks that exactly one User-Agent value was sent.
        assertEquals(listOf(Internet.MOBILE_USER_AGENT), request.headers["User-Agent"])
        assertEquals("application/xml; charset=ISO-8859-1", request.headers.getFirst("Content-Type"))
        assertEquals("<name>café</name>", String(request.body, Charsets.ISO_8859_1))
    }

    @Test
    fun downloadSavesTheBytesUnchangedMakingMissingFolders() {
        // Cycles through every byte value, including negative ones, so any text decoding would
        // corrupt the file.
        val bytes = ByteArray(3000) { it.toByte() }
        serve("/file.bin", bytes)
        val target = File(dir, "new/folder/file.bin")
        assertTrue(Internet.download("$base/file.bin", target.path))
        assertContentEquals(bytes, target.readBytes())
    }

    @Test
    fun failuresGiveNullOrFalse() {
        serve("/missing", "not here".toByteArray(), status = 404)
        assertNull(Internet.get("$base/missing"))
        val file = File(dir, "a.txt").apply { writeText("x") }
        // Uses a file: URL to an existing file rather than HTTP, and the test expects false.
        assertFalse(Internet.download(file.toURI().toString(), File(dir, "b.txt").path))
    }
}
