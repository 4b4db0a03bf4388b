/*
 * Reads and writes Cast channel messages framed as a 4-byte big-endian length followed by a
 * protobuf body. readCastMessage reads the length, pulls the body with readFrameBody, then walks
 * the fields tag by tag. It keeps the last value for each known field and passes the rest to
 * skipField. writeCastMessage encodes fields 1 to 7 in order with MediaUtil's writers, then writes
 * the length prefix and the body. Missing string fields read as empty, and the payload type
 * defaults to STRING.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

/** Payload kind of a Cast channel message. */
enum class PayloadType { STRING, BINARY }

/**
 * One Cast channel message: protobuf fields 1 protocol_version (always 0), 2 source_id,
 * 3 destination_id, 4 namespace, 5 payload_type, 6 payload_utf8, 7 payload_binary.
 */
class CastMessage(
    @JvmField val sourceId: String,
    @JvmField val destinationId: String,
    @JvmField val namespace: String,
    @JvmField val payloadType: PayloadType,
    @JvmField val payloadUtf8: String?,
    @JvmField val payloadBinary: ByteArray?,
)

/**
 * Reads one frame: a 4-byte big-endian length, then that many bytes of protobuf. Returns null when
 * the stream ends cleanly before a frame starts. Unknown fields are skipped.
 */
@Throws(IOException::class)
fun readCastMessage(input: InputStream): CastMessage? {
    /**
     * The first byte is read alone, so an end of stream here means no frame started and gives
     * null. An end inside the other three header bytes throws from readFully.
     */
    val first = input.read()
    if (first < 0) return null
    val header = ByteArray(3)
    DataInputStream(input).readFully(header)
    val length = (first shl 24) or ((header[0].toInt() and 0xff) shl 16) or
        ((header[1].toInt() and 0xff) shl 8) or (header[2].toInt() and 0xff)
    /**
     * A length with the top bit set in the first byte comes out negative; for example, a first
     * byte of 0x80 gives a value below zero, and it is refused.
     */
    if (length < 0) throw IOException("Invalid Cast message length $length")
    val body = try {
        readFrameBody(input, length)
    } catch (e: EOFException) {
        throw IOException("Truncated Cast message", e)
    }
    val buffer = ProtoBuffer(body)
    var sourceId = ""
    var destinationId = ""
    var namespace = ""
    var payloadType = PayloadType.STRING
    var payloadUtf8: String? = null
    var payloadBinary: ByteArray? = null
    try {
        while (buffer.position < body.size) {
            val tag = buffer.readVarint()
            // Example: tag 0x12 (18) gives field 2 and wire type 2, a length-delimited source_id.
            val field = (tag ushr 3).toInt()
            val wireType = (tag and 7).toInt()
            when (field) {
                2 -> sourceId = String(buffer.readBytesField(wireType), StandardCharsets.UTF_8)
                3 -> destinationId = String(buffer.readBytesField(wireType), StandardCharsets.UTF_8)
                4 -> namespace = String(buffer.readBytesField(wireType), StandardCharsets.UTF_8)
                // The type is read as a varint whatever wire type the tag gives; value 1 means
                // BINARY and any other value STRING.
                5 -> payloadType = if (buffer.readVarint() == 1L) PayloadType.BINARY else PayloadType.STRING
                6 -> payloadUtf8 = String(buffer.readBytesField(wireType), StandardCharsets.UTF_8)
                7 -> payloadBinary = buffer.readBytesField(wireType)
                else -> skipField(buffer, wireType)
            }
        }
    } catch (e: IllegalArgumentException) {
        throw IOException("Malformed Cast message", e)
    }
    return CastMessage(sourceId, destinationId, namespace, payloadType, payloadUtf8, payloadBinary)
}

private fun readFrameBody(input: InputStream, length: Int): ByteArray {
    // The buffer starts at no more than 8192 bytes and grows with the data read, so a large
    // declared length allocates only as bytes actually arrive.
    val out = ByteArrayOutputStream(minOf(length, 8192))
    val chunk = ByteArray(8192)
    var remaining = length
    while (remaining > 0) {
        val n = input.read(chunk, 0, minOf(remaining, chunk.size))
        if (n < 0) throw EOFException()
        out.write(chunk, 0, n)
        remaining -= n
    }
    return out.toByteArray()
}

private fun skipField(buffer: ProtoBuffer, wireType: Int) {
    when (wireType) {
        0 -> buffer.readVarint()
        1 -> buffer.position += 8
        2 -> buffer.readBytesField(2)
        5 -> buffer.position += 4
        else -> throw IllegalArgumentException("Unsupported protobuf wire type $wireType")
    }
    // Fixed-width skips only move the position, so running past the body is caught here.
    if (buffer.position > buffer.buffer.size) throw IllegalArgumentException("Truncated protobuf field")
}

/** Writes one frame in the form readCastMessage reads and flushes it. */
@Throws(IOException::class)
fun writeCastMessage(output: OutputStream, message: CastMessage) {
    val body = ByteArrayOutputStream()
    // Field 1 tag (8, wire type 0) followed by the value 0.
    MediaUtil.writeVarint(body, (1 shl 3).toLong())
    MediaUtil.writeVarint(body, 0L)
    MediaUtil.writeStringField(body, 2, message.sourceId)
    MediaUtil.writeStringField(body, 3, message.destinationId)
    MediaUtil.writeStringField(body, 4, message.namespace)
    MediaUtil.writeVarint(body, (5 shl 3).toLong())
    MediaUtil.writeVarint(body, if (message.payloadType == PayloadType.BINARY) 1L else 0L)
    message.payloadUtf8?.let { MediaUtil.writeStringField(body, 6, it) }
    message.payloadBinary?.let { MediaUtil.writeBytesField(body, 7, it) }
    val bytes = body.toByteArray()
    val size = bytes.size
    output.write(byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()))
    output.write(bytes)
    output.flush()
}
