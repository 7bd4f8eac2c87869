/*
 * ExampleConfiguration starts a loopback HTTP server that answers every path with hello. Its
 * afterStart publishes the server's URL as the system property example.url, which ExampleTest
 * reads and fetches. startAll must run first, because afterStart and stopAll use the lateinit
 * server.
 */
package dev.bothin.testcontainers.example

import com.sun.net.httpserver.HttpServer
import dev.bothin.testcontainers.TestContainerConfiguration
import dev.bothin.testcontainers.TestContainerConfigurationClass
import java.net.InetSocketAddress
import java.net.URL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Example configuration: a local HTTP server stands in for a container, so no Docker is needed.
 */
class ExampleConfiguration : TestContainerConfiguration {

    private lateinit var server: HttpServer

    override fun startAll() {
        // Port 0 lets the OS choose a free port; afterStart reads the actual port back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "hello".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // use closes the response body stream, which completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun afterStart() {
        System.setProperty("example.url", "http://127.0.0.1:${server.address.port}/")
    }

    override fun stopAll() {
        server.stop(0)
    }
}

@TestContainerConfigurationClass(ExampleConfiguration::class)
class ExampleTest {

    @Test
    fun `reads from the started server`() {
        assertEquals("hello", URL(System.getProperty("example.url")).readText())
    }
}
