// Stand-in for the collection server that uploads go to, which isn't here: a local HTTP server on
// 127.0.0.1 at a free port that decodes each POSTed upload as length-delimited protobuf (messages
// at its base URI, user updates at "user" and environment updates at "environment" under it), keeps and prints what it received, and
// answers 400 to a body that does not decode.
package collector

import com.google.protobuf.Int64Value
import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import com.sun.net.httpserver.HttpServer
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.UserUpdate
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class Collector {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /**
     * Every message received so far, in arrival order.
     */
    val received: MutableList<Message> = CopyOnWriteArrayList()

    /**
     * Every user update received so far, in arrival order.
     */
    val receivedUserUpdates: MutableList<UserUpdate> = CopyOnWriteArrayList()

    /**
     * Every environment update received so far, in arrival order.
     */
    val receivedEnvironmentUpdates: MutableList<Int64Value> = CopyOnWriteArrayList()

    /**
     * The address to give as Options.baseUri.
     */
    val baseUri: URI
        get() = URI("http://127.0.0.1:${server.address.port}/")

    init {
        receive("/", Message.parser(), received)
        receive("/user", UserUpdate.parser(), receivedUserUpdates)
        receive("/environment", Int64Value.parser(), receivedEnvironmentUpdates)
    }

    private fun <T : MessageLite> receive(path: String, parser: Parser<T>, into: MutableList<T>) {
        server.createContext(path) { exchange ->
            try {
                if (exchange.requestMethod != "POST") {
                    exchange.sendResponseHeaders(405, -1)
                    return@createContext
                }
                val body = ByteArrayInputStream(exchange.requestBody.readBytes())
                val items = try {
                    generateSequence { parser.parseDelimitedFrom(body) }.toList()
                } catch (error: IOException) {
                    null
                }
                if (items == null) {
                    exchange.sendResponseHeaders(400, -1)
                } else {
                    items.forEach { println("Collector received at $path:\n$it") }
                    into.addAll(items)
                    exchange.sendResponseHeaders(200, -1)
                }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): Collector {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }
}
