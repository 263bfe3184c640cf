/*
 * Provides a Ktor CIO HTTP client for talking to a browser's debugging endpoint: it reads the
 * WebSocket debugger URL from a JSON reply, then opens a WebSocket session to it. Both requests
 * retry on failure and rely on the plugins installed when the client is built.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.openapi.diagnostic.logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import java.net.URI
import kotlin.time.Duration.Companion.seconds

private val LOG = logger<CdpHttpClient>()
@ApiStatus.Internal
@VisibleForTesting
suspend fun <R> withCdpHttpClient(body: suspend (client: HttpClient) -> R): R {
  // `use` closes the client once `body` returns or throws, so callers must not keep the client or
  // its sessions past this call.
  return createCdpHttpClient().use { body(it) }
}

private fun createCdpHttpClient(): HttpClient {
  return HttpClient(CIO) {
    install(WebSockets)
    install(ContentNegotiation) {
      json(Json {
        // Unknown keys are skipped, so only `webSocketDebuggerUrl` has to be present in the JSON.
        ignoreUnknownKeys = true
        isLenient = true
      })
    }
    // Both plugins must be installed here for the per-request `timeout` and `retry` blocks below
    // to apply.
    install(HttpTimeout)
    install(HttpRequestRetry)
    install(Logging) {
      logger = object : Logger {
        override fun log(message: String) {
          // Sends Ktor's request log to the IDE log at info level.
          LOG.info(message)
        }
      }
      level = LogLevel.INFO
    }
  }
}

suspend fun HttpClient.createWebSocketSession(browserEndpointUri: URI): ClientWebSocketSession {
  return webSocketSession(browserEndpointUri.toString()) {
    timeout {
      // Each connection attempt gets 10 seconds before it counts as a timeout.
      connectTimeoutMillis = 10.seconds.inWholeMilliseconds
    }
    retry {
      // Timeouts count as exceptions here, so an unreachable browser is retried almost without
      // limit.
      retryOnException(Int.MAX_VALUE - 1, retryOnTimeout = true)
      // The wait grows by a factor of 1.35 per attempt and is capped at 2000 ms.
      exponentialDelay(base = 1.35, maxDelayMs = 2000)
    }
  }
}

suspend fun HttpClient.getWebSocketEndpoint(url: String): String {
  val response = get(url) {
    retry {
      retryOnException(Int.MAX_VALUE - 1, retryOnTimeout = true)
      // Waits 200 ms plus up to 300 ms of random jitter between attempts.
      constantDelay(200, 300)
    }
  }
  // Decoded through the lenient JSON settings above.
  val browserInfo = response.body<BrowserInfo>()
  return browserInfo.webSocketDebuggerUrl
}

/** The browser's answer on `/json/version`. */
@Serializable
@ApiStatus.Internal
data class BrowserInfo(val webSocketDebuggerUrl: String)
