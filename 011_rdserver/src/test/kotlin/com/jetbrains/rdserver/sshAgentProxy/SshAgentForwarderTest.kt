/*
 * Drives an ssh agent forwarder over its Unix domain socket, with a fake client-side agent behind
 * it. The fake agent knows one key; it signs by reversing the data and refuses any other key. The
 * test frames messages itself as in the ssh agent protocol: a 4-byte length, then a type byte and
 * a body of length-prefixed strings. It sends requests, decodes the replies, then ends the
 * lifetime and expects the socket file to be gone. A second test expects start to throw when the
 * socket path cannot be created.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/** An ssh client on the backend talks to the agent of the client's machine through the forwarder's socket. */
class SshAgentForwarderTest {
  /**
   * The only key the fake agent holds. Signing requests are matched against these bytes by
   * content.
   */
  private val key = "public key".toByteArray()

  private val clientAgent = object : SshAgentConnection {
    override fun requestIdentities(arg: RequestIdentitiesArg) = listOf(SshIdentity(key, "me@client".toByteArray()))

    override fun sign(arg: SignRequestArg): SignRequestResult =
      if (arg.publicKey.contentEquals(key)) SuccessSignRequestResult(arg.data.reversedArray()) else FailureSignRequestResult("unknown key")
  }

  private fun DataOutputStream.send(type: Int, body: DataOutputStream.() -> Unit = {}) {
    // The body, starting with its type byte, is built first so its size is known. For example,
    // send(11) writes the length 1, then the byte 11.
    val message = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type); body() } }.toByteArray()
    writeInt(message.size)
    write(message)
    flush()
  }

  @Test
  fun identitiesAndSignaturesComeFromTheClientsAgent(): Unit = runBlocking {
    val lifetime = LifetimeDefinition()
    // A null path lets the forwarder choose its own socket, and its ipcKey gives the path to
    // connect to.
    val forwarder = SshAgentForwarder(lifetime, clientAgent, null)
    forwarder.start()
    SocketChannel.open(UnixDomainSocketAddress.of(forwarder.ipcKey)).use { channel ->
      val output = DataOutputStream(Channels.newOutputStream(channel))
      val input = DataInputStream(Channels.newInputStream(channel))

      // Type 11 asks for the identities. The reply is type 12, with a count of 1, then the key and
      // the comment "me@client", each preceded by its length.
      output.send(11)
      // The reply's length prefix is read and ignored; the fields after it are checked one by one.
      input.readInt()
      assertEquals(12, input.readByte().toInt())
      assertEquals(1, input.readInt())
      assertArrayEquals(key, input.readNBytes(input.readInt()))
      assertEquals("me@client", String(input.readNBytes(input.readInt())))

      // Sign request: the key, the data [1, 2, 3] and flags 0. The reply is type 14 with the
      // reversed data.
      output.send(13) { writeInt(key.size); write(key); writeInt(3); write(byteArrayOf(1, 2, 3)); writeInt(0) }
      input.readInt()
      assertEquals(14, input.readByte().toInt())
      assertArrayEquals(byteArrayOf(3, 2, 1), input.readNBytes(input.readInt()))

      // A one-byte key of 0 matches no identity, so the agent refuses. The reply is then just the
      // length 1 and the type byte 5, with no body.
      output.send(13) { writeInt(1); write(0); writeInt(0); writeInt(0) }
      assertEquals(1, input.readInt())
      assertEquals(5, input.readByte().toInt())
    }
    lifetime.terminate()
    // Ending the lifetime stops the forwarder, and waitFor allows up to 5 s before the socket file
    // is checked.
    forwarder.waitFor(5000)
    assertEquals(false, Files.exists(Path.of(forwarder.ipcKey)), "the socket is removed once the forwarder ends")
  }

  @Test
  fun startFailsWhenTheSocketCannotBeOpened(@TempDir folder: Path): Unit = runBlocking {
    // The parent folder "missing" does not exist, so the socket cannot be bound there.
    val forwarder = SshAgentForwarder(LifetimeDefinition(), clientAgent, folder.resolve("missing/agent.sock").toString())
    // withTimeout stops a start that hangs from blocking the test. Only an IOException passes, so
    // a timeout would fail the test.
    assertThrows<IOException> { withTimeout(5000) { forwarder.start() } }
  }
}
