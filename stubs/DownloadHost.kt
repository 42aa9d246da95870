// Stand-in for the drive's download servers, which can't be reached from here. It serves the real
// bytes of the files in one folder over HTTP on loopback, as a download host does: a GET with a
// Range header gives 206 with Content-Range; an `expire` query parameter (Unix seconds) that has
// passed gives 403, as for a signed url that expired; a missing file gives 404.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Executors

public class DownloadHost(root: Path, port: Int = 0) : AutoCloseable {
    private val root = root.toAbsolutePath().normalize()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    /** The url of [name] in the folder, signed to expire at [expire] (Unix seconds) when given. */
    public fun url(name: String, expire: Long? = null): String =
        "http://${server.address.hostString}:${server.address.port}/$name" + (expire?.let { "?expire=$it" } ?: "")

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val expire = uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("expire=") }?.substringAfter('=')
        if (expire != null && (expire.toLongOrNull() ?: 0) < System.currentTimeMillis() / 1000) {
            return answer(exchange, 403, "link expired".toByteArray())
        }
        val file = root.resolve(uri.path.removePrefix("/")).normalize()
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return answer(exchange, 404, "no such file".toByteArray())
        val size = Files.size(file)
        // Only a single `first-last` range is read here; HTTP also defines suffix ranges such as
        // `bytes=-500` and several ranges in one header, which this stub doesn't handle.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        if (range == null) return answer(exchange, 200, Files.readAllBytes(file))
        val first = range[0].toLong()
        val last = minOf(range[1].toLongOrNull() ?: (size - 1), size - 1)
        if (first > last) return answer(exchange, 416, ByteArray(0))
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$size")
        val bytes = RandomAccessFile(file.toFile(), "r").use { f ->
            f.seek(first)
            ByteArray((last - first + 1).toInt()).also { f.readFully(it) }
        }
        answer(exchange, 206, bytes)
    }

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close(): Unit = server.stop(0)
}

/** By hand: serves the folder `args[0]` on loopback port `args[1]` until stopped. */
public fun main(args: Array<String>) {
    val host = DownloadHost(Paths.get(args[0]), args[1].toInt())
    println("serving ${args[0]} at ${host.url("")}")
    Thread.currentThread().join()
}
