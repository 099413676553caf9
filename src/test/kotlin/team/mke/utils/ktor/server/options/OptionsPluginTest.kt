/*
 * Exercises configureOptions end to end in Ktor's test engine. Each test builds a fresh
 * application through options(), which resets the three top-level options and then registers them:
 * number with a check and a test action, name under the path title, and list. It also declares a
 * set of number and title. The instance fields changes, previousValues and mutex are shared with
 * the configuration lambdas, which write to them or wait on them. The put helper sends bodies, and
 * fails accepts either a non-OK answer or an exception the engine rethrows.
 */
package team.mke.utils.ktor.server.options

import io.github.smiley4.ktoropenapi.OpenApi
import io.github.smiley4.ktoropenapi.openApi
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.raysmith.exposedoption.Option

/**
 * These are top-level, so their values outlive a single test and must be reset before each
 * application starts.
 */
var number: Int by Option(1)
var name: String? by Option("a")
var list: List<Int> by Option(listOf())

class OptionsPluginTest {
    // Each entry is "path=value" with the value as JSON text, for example title="b".
    private val changes = mutableListOf<String>()
    // The number check appends here before it validates, so a rejected value is still recorded
    // once, with the old value.
    private val previousValues = mutableListOf<Int>()
    // The test holds this same mutex to stand in for a concurrent edit of number.
    private val mutex = Mutex()

    private fun options(
        path: String = "options",
        returnOnLocked: Boolean = false,
        setCheck: (suspend () -> Unit)? = null,
        block: suspend ApplicationTestBuilder.() -> Unit,
    ) = testApplication {
        // Resetting here keeps each test from seeing values left by an earlier one.
        number = 1; name = "a"; list = listOf()
        application {
            install(ContentNegotiation) { json() }
            install(OpenApi)
            routing {
                route("api.json") { openApi() }
                configureOptions {
                    // The parameter path shadows the configuration's property, so the property
                    // needs this.
                    this.path = path
                    onOptionChanged = { path, value -> changes += "$path=$value" }
                    // The number check rejects values below 0. name is exposed only as title, and
                    // setCheck, when given, becomes the set's own check.
                    configuration = { context, route ->
                        context.option(this, route, ::number, Int.serializer(), mutex = mutex, returnOnLocked = returnOnLocked,
                            verification = { previousValues += previousValue; require(it >= 0) },
                            test = { call.respondText("${number * 2}") })
                        context.option(this, route, ::name, String.serializer().nullable, path = "title")
                        context.option(this, route, ::list, ListSerializer(Int.serializer()))
                        context.set("number", "title", verification = setCheck)
                    }
                }
            }
        }
        block()
    }

    // Without json the string is sent with no JSON content type, which the server still accepts
    // for single options.
    private suspend fun ApplicationTestBuilder.put(path: String, body: String, json: Boolean = false) =
        client.put(path) { if (json) contentType(ContentType.Application.Json); setBody(body) }

    /** A failed request: the server answers an error or the test engine rethrows its exception */
    private suspend fun fails(request: suspend () -> HttpResponse) {
        // The engine may rethrow a server exception, such as a failed require. Then the status is
        // null and the case counts as failed without an assertion.
        val status = runCatching { request().status }.getOrNull()
        if (status != null) assertNotEquals(HttpStatusCode.OK, status)
    }

    @Test
    fun `configureOptions mounts the API at its path`() = options(path = "settings") {
        // Mounted at /settings, the multi-get answers a map keyed by option path, and the default
        // /options is gone.
        assertEquals("""{"number":{"value":1}}""", client.get("/settings?keys=number").bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.get("/options/number").status)
    }

    @Test
    fun `an option is registered under its property name or its own path`() = options {
        assertEquals("""{"value":"a"}""", client.get("/options/title").bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.get("/options/name").status)
    }

    @Test
    fun `GET one option answers its current value`() = options {
        number = 5
        // GET reads the delegate on each request, so a direct assignment shows up right away.
        assertEquals("""{"value":5}""", client.get("/options/number").bodyAsText())
    }

    @Test
    fun `PUT one option stores plain, quoted and JSON bodies alike`() = options {
        // Plain abc and quoted "xyz" both store without quotes, and a quoted "7" becomes the Int
        // 7. The list needs the JSON content type.
        assertEquals(HttpStatusCode.OK, put("/options/title", "abc").status)
        assertEquals("abc", name)
        put("/options/title", "\"xyz\"")
        assertEquals("xyz", name)
        put("/options/number", "\"7\"")
        assertEquals(7, number)
        put("/options/list", "[1,2]", json = true)
        assertEquals(listOf(1, 2), list)
    }

    @Test
    fun `a rejected value is not kept and its check saw the previous value`() = options {
        // The check saw -1, recorded the previous value 1 and rejected the change, so number stays
        // 1.
        fails { put("/options/number", "-1") }
        assertEquals(1, number)
        assertEquals(listOf(1), previousValues)
    }

    @Test
    fun `a held mutex answers 423 with returnOnLocked`() = options(returnOnLocked = true) {
        // With the lock held, PUT answers 423 Locked at once. The test unlocks before checking
        // that nothing was stored.
        mutex.lock()
        assertEquals(HttpStatusCode.Locked, put("/options/number", "2").status)
        mutex.unlock()
        assertEquals(1, number)
    }

    @Test
    fun `without returnOnLocked the edit waits for the mutex`() = options {
        mutex.lock()
        coroutineScope {
            // The PUT blocks on the mutex. After 300 ms, number still being 1 shows it waited.
            // Once unlocked, it answers OK and stores 9.
            val response = async { put("/options/number", "9") }
            delay(300)
            assertEquals(1, number)
            mutex.unlock()
            assertEquals(HttpStatusCode.OK, response.await().status)
        }
        assertEquals(9, number)
    }

    @Test
    fun `a malformed Content-Type answers 400`() = options {
        // The Content-Type "text" has no subtype and cannot be parsed, so the server answers 400.
        val response = client.put("/options/number") {
            setBody(object : OutgoingContent.ByteArrayContent() {
                override val headers = headersOf(HttpHeaders.ContentType, "text")
                override fun bytes() = "2".toByteArray()
            })
        }
        assertEquals(HttpStatusCode.BadRequest, response.status)
    }

    @Test
    fun `POST test runs the test action and exists only when one is given`() = options {
        // The test action doubles number, so 1 gives "2". title has no test action, so it has no
        // test route.
        assertEquals("2", client.post("/options/number/test").bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.post("/options/title/test").status)
    }

    @Test
    fun `GET several options answers each value, 404 for an unknown key and 400 without keys`() = options {
        // The keys are comma separated. An unknown key answers 404 with an error body naming the
        // key and method GET, and a missing keys parameter answers 400.
        assertEquals("""{"number":{"value":1},"title":{"value":"a"}}""", client.get("/options?keys=number,title").bodyAsText())
        val unknown = client.get("/options?keys=number,nope")
        assertEquals(HttpStatusCode.NotFound, unknown.status)
        assertEquals("Key 'nope' not found in options", Json.parseToJsonElement(unknown.bodyAsText()).jsonObject["message"]!!.jsonPrimitive.content)
        assertEquals("GET", Json.parseToJsonElement(unknown.bodyAsText()).jsonObject["method"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.BadRequest, client.get("/options").status)
    }

    @Test
    fun `a set's own check replaces the options' checks`() = options(setCheck = {}) {
        assertEquals(HttpStatusCode.OK, put("/options", """{"number":-5,"title":"b"}""", json = true).status)
        assertEquals(-5, number)
    }

    @Test
    fun `PUT a set stores every value in set order and null clears`() = options {
        // The body lists title first, yet the answer follows set order. The nullable serializer
        // lets null clear name.
        val response = put("/options", """{"title":null,"number":3}""", json = true)
        assertEquals("""{"number":{"value":3},"title":{"value":null}}""", response.bodyAsText())
        assertEquals(null, name)
    }

    @Test
    fun `a failing set check or option check restores every key`() {
        // When the set check throws, both keys roll back to 1 and "a". In the second run, number's
        // check rejects -1, so title is rolled back too. The single entry in previousValues shows
        // that check ran once.
        options(setCheck = { error("refused") }) {
            fails { put("/options", """{"number":2,"title":"b"}""", json = true) }
            assertEquals(1 to "a", number to name)
        }
        options {
            fails { put("/options", """{"number":-1,"title":"b"}""", json = true) }
            assertEquals(1 to "a", number to name)
            assertEquals(listOf(1), previousValues)
        }
    }

    @Test
    fun `PUT a set changes nothing for an unknown key, no matching set or a non-primitive value`() = options {
        // An unknown key answers 404 with method PUT. A lone number matches no declared set, and
        // an array value is not primitive. All three leave both options unchanged.
        val unknown = put("/options", """{"number":2,"nope":1}""", json = true)
        assertEquals(HttpStatusCode.NotFound, unknown.status)
        assertEquals("PUT", Json.parseToJsonElement(unknown.bodyAsText()).jsonObject["method"]!!.jsonPrimitive.content)
        fails { put("/options", """{"number":2}""", json = true) }
        fails { put("/options", """{"number":2,"title":["b"]}""", json = true) }
        assertEquals(1 to "a", number to name)
    }

    @Test
    fun `onOptionChanged hears each stored change`() = options {
        // A rejected PUT does not reach onOptionChanged, so only title's change is heard, quoted
        // as JSON.
        fails { put("/options/number", "-1") }
        put("/options/title", "b")
        assertEquals(listOf("title=\"b\""), changes)
    }

    @Test
    fun `every options route carries OptionTag and test docs default to OptionRouteTestDocs`() = options {
        // There are nine /options routes: GET and PUT on /options, GET, PUT and POST test for
        // number, and GET and PUT for each of title and list. Each carries OptionTag as its only
        // tag. number's test route, given no docsTest, gets OptionRouteTestDocs' description.
        val paths = Json.parseToJsonElement(client.get("/api.json").bodyAsText()).jsonObject["paths"]!!.jsonObject
        val routes = paths.filterKeys { it.startsWith("/options") }.values.flatMap { it.jsonObject.values }
        assertEquals(9, routes.size)
        routes.forEach { assertEquals(OptionTag, it.jsonObject["tags"]!!.jsonArray.single().jsonPrimitive.content) }
        assertEquals("Runs the test action of the option", paths["/options/number/test"]!!.jsonObject["post"]!!.jsonObject["description"]!!.jsonPrimitive.content)
    }
}
