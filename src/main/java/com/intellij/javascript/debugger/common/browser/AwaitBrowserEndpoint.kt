/*
 * Finds the browser's DevTools WebSocket endpoint. tryFindUri scans browser output for the
 * "DevTools listening on" marker and parses the URL after it. awaitBrowserEndpoint bounds the
 * whole wait by a timeout and turns a timeout into FailedToStartSessionException.
 * pollDevToolsEndpoint queries /json/version over HTTP, racing IPv4 and IPv6 for localhost.
 * pollEndpoint wraps deserialization failures in Result and rewrites the reported URL to the
 * caller's host and port.
 */
package com.intellij.javascript.debugger.common.browser

import com.intellij.javascript.debugger.common.JavascriptDebuggerSharedBundle
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.serialization.JsonConvertException
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern
import kotlin.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
@VisibleForTesting
const val OPENING_IN_EXISTING_BROWSER: String = "Opening in existing browser session"

@ApiStatus.Internal
@VisibleForTesting
const val CANNOT_START_DEVTOOLS_SERVER: String = "Cannot start http server for devtools"

val DEV_TOOLS_URI_PATTERN: Pattern = Pattern.compile("DevTools listening on (?<url>\\S+)")

@ApiStatus.Internal
@VisibleForTesting
fun tryFindUri(text: String): URI? {
  val matcher = DEV_TOOLS_URI_PATTERN.matcher(text)
  if (matcher.find()) {
    val rawURI = matcher.group("url")
    try {
      return URI(rawURI)
    }
    catch (_: URISyntaxException) {
      // A marker with an unparsable URL is an error, while text without the marker returns null.
      throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message(
        "dialog.message.received.invalid.debugger.uri.from.browser",
        rawURI,
      ))
    }
  }
  return null
}

suspend fun awaitBrowserEndpoint(
  devToolsUri: Deferred<URI>,
  client: HttpClient,
  transport: CdpTransportType.TcpSocket,
  timeout: Duration,
  ): URI {
  val uri = withTimeoutOrNull(timeout) {
    coroutineScope(AwaitBrowserEndpointAwaitBrowserEndpointClosure2x1(devToolsUri, transport, client))
  }
  // A null result from withTimeoutOrNull is reported as a timeout.
  if (uri == null) {
    throw FailedToStartSessionException(JavascriptDebuggerSharedBundle.message(
      "dialog.message.timed.out.while.trying.to.obtain.devtools.uri"
    ))
  }
  return uri
}

private fun invalidBrowserResponse(port: Int, cause: Throwable?): FailedToStartSessionException {
  return FailedToStartSessionException(
    JavascriptDebuggerSharedBundle.message("dialog.message.received.invalid.response.from.browser", port),
    cause,
  )
}

/**
 * Returns the browser's WebSocket URI:
 *
 * - explicit non-localhost host -> polls that host directly.
 * - `localhost` -> polls IPv4 and IPv6 in parallel and takes the first one
 *   that answers; if that one failed, waits for the other. Both polls are
 *   cancelled afterwards.
 */
internal suspend fun pollDevToolsEndpoint(client: HttpClient, host: String, port: Int): URI {
  // Any host other than localhost gets a single poll, and its failure is thrown as is.
  if (host != "localhost") {
    return pollEndpoint(client, host, port).getOrThrow()
  }
  return coroutineScope {
    val ipv4 = async(block = AwaitBrowserEndpointPollDevToolsEndpointIpv4Closure2x1(client, port))
    val ipv6 = async(block = AwaitBrowserEndpointPollDevToolsEndpointIpv6Closure2x1(client, port))
    try {
      val winner = select {
        ipv4.onAwait(AwaitBrowserEndpointPollDevToolsEndpointWinnerClosure2x1x1(ipv4))
        ipv6.onAwait(AwaitBrowserEndpointPollDevToolsEndpointWinnerClosure2x1x2(ipv6))
      }
      // The deferred that finished first is compared by identity to pick the other poll.
      val other = if (winner === ipv4) ipv6 else ipv4
      // If the first poll to finish failed, the other is awaited and its failure is thrown. For
      // example, IPv4 refused quickly and IPv6 answering gives the IPv6 URI.
      val uri = winner.await().getOrElse { other.await().getOrThrow() }
      // Cancelling a deferred that has already completed has no effect, so both are cancelled
      // without checking which is still running.
      ipv4.cancel()
      ipv6.cancel()
      uri
    }
    catch (e: Throwable) {
      // Any exception, including from either await, cancels both polls before it is rethrown.
      ipv4.cancel()
      ipv6.cancel()
      throw e
    }
  }
}

internal suspend fun pollEndpoint(client: HttpClient, host: String, port: Int): Result<URI> {
  val wsUrl = try {
    client.getWebSocketEndpoint("http://$host:$port/json/version")
  }
  catch (e: JsonConvertException) {
    // Both deserialization errors become the same invalid-response error, which names the port and
    // keeps the exception as its cause.
    return Result.failure(invalidBrowserResponse(port, e))
  }
  catch (e: NoTransformationFoundException) {
    return Result.failure(invalidBrowserResponse(port, e))
  }
  // A response that carries no WebSocket URL is also invalid, with no cause.
  if (wsUrl == null) return Result.failure(invalidBrowserResponse(port, null))

  return Result.success(rewriteAuthority(wsUrl, host, port))
}

// Rewrite the DevTools-reported URL's authority ('host:port') with the
// caller-supplied one, keeping scheme and path ('/devtools/browser/<uuid>').
private fun rewriteAuthority(wsUrl: String, host: String, port: Int): URI {
  val parsed = URI(wsUrl)
  return URI("${parsed.scheme}://$host:$port${parsed.rawPath}")
}
