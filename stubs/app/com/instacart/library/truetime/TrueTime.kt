package com.instacart.library.truetime

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Date

/**
 * Stand-in for the TrueTime library, which no registry serves: only the members this app calls.
 * The time is this machine's clock corrected by the offset that the last successful SNTP query
 * measured.
 */
object TrueTime {
    private const val NTP_PORT = 123
    private const val NTP_PACKET_SIZE = 48
    private const val TRANSMIT_TIME_OFFSET = 40
    private const val RECEIVE_TIME_OFFSET = 32
    private const val ORIGINATE_TIME_OFFSET = 24
    private const val SECONDS_1900_TO_1970 = 2208988800L

    @Volatile
    private var offset: Long? = null

    /**
     * Throws until a query has succeeded.
     */
    fun now(): Date {
        val measured = offset ?: throw IllegalStateException("TrueTime was not initialized successfully yet")
        return Date(System.currentTimeMillis() + measured)
    }

    /**
     * One SNTP exchange with the host's UDP port 123: the offset is the mean of the two legs'
     * differences, ((receive - originate) + (transmit - arrival)) / 2.
     */
    internal fun query(host: String, timeoutMillis: Int): Date {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            val request = ByteArray(NTP_PACKET_SIZE)
            request[0] = 0x1B // no leap warning, version 3, client mode
            val originate = System.currentTimeMillis()
            writeTimestamp(request, TRANSMIT_TIME_OFFSET, originate)
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), NTP_PORT))

            val response = ByteArray(NTP_PACKET_SIZE)
            socket.receive(DatagramPacket(response, response.size))
            val arrival = System.currentTimeMillis()
            val mode = response[0].toInt() and 0x7
            check(mode == 4 || mode == 5) { "Not an SNTP server reply: mode $mode" }
            check(readTimestamp(response, ORIGINATE_TIME_OFFSET) == readTimestamp(request, TRANSMIT_TIME_OFFSET)) {
                "The reply does not answer this request"
            }
            val received = readTimestamp(response, RECEIVE_TIME_OFFSET)
            val transmitted = readTimestamp(response, TRANSMIT_TIME_OFFSET)
            offset = ((received - originate) + (transmitted - arrival)) / 2
        }
        return now()
    }

    private fun writeTimestamp(buffer: ByteArray, at: Int, millis: Long) {
        val seconds = millis / 1000 + SECONDS_1900_TO_1970
        val fraction = (millis % 1000) * 0x100000000L / 1000
        ByteBuffer.wrap(buffer, at, 8).putInt(seconds.toInt()).putInt(fraction.toInt())
    }

    private fun readTimestamp(buffer: ByteArray, at: Int): Long {
        val data = ByteBuffer.wrap(buffer, at, 8)
        val seconds = data.int.toLong() and 0xFFFFFFFFL
        val fraction = data.int.toLong() and 0xFFFFFFFFL
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }
}
