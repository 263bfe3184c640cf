/*
 * Tests how the browser's "DevTools listening on" line is parsed and how the /json/version HTTP
 * endpoint is polled for the WebSocket URI. A JDK HttpServer on a free loopback port answers every
 * request on that path with fixed JSON, so pollDevToolsEndpoint sees a controlled reply.
 */
package com.intellij.javascript.debugger.common.browser

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionTest {
  @Test
  fun `tryFindUri reads the DevTools line`() {
    assertEquals(URI("ws://127.0.0.1:9222/devtools/browser/abc"), tryFindUri("DevTools listening on ws://127.0.0.1:9222/devtools/browser/abc"))
    // Unrelated log lines yield null, while a matching prefix followed by a malformed URI throws
    // instead.
    assertNull(tryFindUri("[1210/223547.224634:ERROR:dbus/bus.cc:405] Failed to connect to the bus"))
    assertThrows<FailedToStartSessionException> { tryFindUri("DevTools listening on ws://[bad") }
  }

  private fun <R> withJsonVersionServer(answer: String, body: suspend (port: Int) -> R): R {
    // Port 0 lets the OS choose a free port, which is read back from server.address.port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/json/version") { exchange ->
      val bytes = answer.toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    try {
      return runBlocking { body(server.address.port) }
    }
    finally {
      // Stopping in finally frees the port even when the body or an assertion fails.
      server.stop(0)
    }
  }

  @Test
  fun `pollDevToolsEndpoint keeps the caller's host and port and the browser's path`() {
    withJsonVersionServer("""{"Browser":"Chrome","webSocketDebuggerUrl":"ws://elsewhere:1/devtools/browser/abc"}""") { port ->
      val uri = withCdpHttpClient { client -> pollDevToolsEndpoint(client, "localhost", port) }
      // Only the path from the reply is kept; the reply's host and port are replaced by the
      // loopback address and the port that was polled.
      assertEquals(URI("ws://127.0.0.1:$port/devtools/browser/abc"), uri)
    }
  }

  @Test
  fun `an answer without webSocketDebuggerUrl is an invalid response`() {
    withJsonVersionServer("""{"Browser":"Chrome"}""") { port ->
      val e = assertThrows<FailedToStartSessionException> {
        runBlocking { withCdpHttpClient { client -> pollDevToolsEndpoint(client, "127.0.0.1", port) } }
      }
      // The message names the port that was polled.
      assertEquals("Received an invalid response from the browser on port $port", e.message)
    }
  }
}
