package standins

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Stand-in for a time server: an SNTP responder on 127.0.0.1's UDP port 123 that answers with this
 * machine's clock.
 */
object TimeServer {
    private const val SECONDS_1900_TO_1970 = 2208988800L

    @Volatile
    private var socket: DatagramSocket? = null

    /** Starts answering, once for the whole process. */
    @Synchronized
    fun start() {
        if (socket != null) return
        val bound = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 123))
        socket = bound
        thread(isDaemon = true, name = "sntp-stand-in") {
            while (true) {
                val request = DatagramPacket(ByteArray(48), 48)
                bound.receive(request)
                val received = System.currentTimeMillis()
                val reply = ByteArray(48)
                val version = (request.data[0].toInt() shr 3) and 0x7
                reply[0] = ((version shl 3) or 4).toByte() // no leap warning, the client's version, server mode
                reply[1] = 1 // stratum 1: its own clock
                System.arraycopy(request.data, 40, reply, 24, 8) // originate: the client's transmit time
                timestamp(reply, 32, received)
                timestamp(reply, 40, System.currentTimeMillis())
                bound.send(DatagramPacket(reply, reply.size, request.socketAddress))
            }
        }
    }

    private fun timestamp(buffer: ByteArray, at: Int, millis: Long) {
        ByteBuffer.wrap(buffer, at, 8)
            .putInt((millis / 1000 + SECONDS_1900_TO_1970).toInt())
            .putInt(((millis % 1000) * 0x100000000L / 1000).toInt())
    }
}
