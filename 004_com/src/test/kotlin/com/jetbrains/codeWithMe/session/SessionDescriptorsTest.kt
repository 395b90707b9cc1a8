/*
 * Checks the kotlinx.serialization JSON form of SessionDescriptor and ConnectionInfo. A descriptor
 * must come back equal after encoding and decoding, with endpoints written as plain URI strings
 * and options as a flat object. ConnectionInfo must read URIs and members from text and refuse
 * input that lacks fields it needs.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI

class SessionDescriptorsTest {
  @Test
  fun sessionDescriptorGoesThroughJsonAndBack() {
    val descriptor = SessionDescriptor(
      name = "s", path = "/p", mode = ConnectionMode.Relay,
      source = Endpoint(URI("tcp://127.0.0.1:5990")), target = Endpoint(URI("tcp://127.0.0.1:5991")),
      options = Options(mapOf("compress" to "true")), tags = setOf(Tag("split")),
    )
    val text = Json.encodeToString(SessionDescriptor.serializer(), descriptor)
    // Substring checks pin down how these two fields look in the JSON while leaving field order
    // and the other fields free.
    assertTrue(text.contains("\"source\":\"tcp://127.0.0.1:5990\"") && text.contains("\"options\":{\"compress\":\"true\"}"), text)
    // Decoding the encoded text must give back a descriptor equal to the one encoded.
    assertEquals(descriptor, Json.decodeFromString(SessionDescriptor.serializer(), text))
  }

  @Test
  fun connectionInfoReadsItsJson() {
    val info = Json.decodeFromString(ConnectionInfo.serializer(),
      """{"name":"c","remoteUri":"tcp://127.0.0.1:1","localUri":"tcp://127.0.0.1:2","tags":["a"],"members":[{"name":"m"}]}""")
    assertEquals(URI("tcp://127.0.0.1:1"), info.remoteUri)
    assertEquals(listOf(Member("m")), info.members)
    // Text with only a name must fail with SerializationException, so at least one of the other
    // fields is required.
    assertThrows<SerializationException> { Json.decodeFromString(ConnectionInfo.serializer(), """{"name":"c"}""") }
  }
}
