/*
 * Exposes a local ssh-agent endpoint (a Unix domain socket or a Windows named pipe) and relays
 * each agent request to a remote agent through SshAgentConnection. A daemon thread opens the IPC,
 * reports success or failure to start() through a deferred, and then accepts client connections
 * one at a time. Each connection is read as length-prefixed frames, and the first byte of each
 * frame selects the handler. Identity and sign requests go to the proxy, while extension requests
 * are answered with a failure byte. Lifetime termination closes the IPC, which ends the accept
 * loop, and the thread's finally block closes and cleans up.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException

import kotlin.concurrent.thread
import kotlin.io.use

import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.annotations.TestOnly

/**
 * ipcKeyToReuse is only a preference; ipcKey falls back to a generated key when an IPC with that
 * key already exists.
 */
class SshAgentForwarder(val lifetime: Lifetime,
                        private val sshRemoteAgentProxy: SshAgentConnection,
                        private val ipcKeyToReuse: String?) {

  /**
   * Completed once the IPC is open, or completed with an exception if opening fails, so start()
   * returns only after the endpoint is ready or rethrows the error.
   */
  private val agentStarted = CompletableDeferred<Unit>()

    init {
        // close() touches the lazy agentIpc, so terminating before start() still creates the IPC
        // object in order to close it.
        lifetime.onTermination {
            runCatching {
                close()
            }.getOrLogException(logger)
        }
    }

    /**
     * Created unstarted so start() controls when it runs; as a daemon thread it does not keep the
     * JVM alive.
     */
    private val forwardingThread = thread(start = false, isDaemon = true, name = "localAgent-forwarder-ipc") {
        try {
            startForwarding()
        } catch (e: Throwable) {
            logger.error("Failed to start ssh agent forwarder", e)
        }

    }

    val ipcKey: String by lazy {
        // Example: if the requested key is free it is used as is; if an IPC under it already
        // exists, a fresh key is generated instead.
        if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) {
            ipcKeyToReuse
        }
        else {
            ipcFactory.generateKey()
        }
    }
    /**
     * Created on first access, which is either open() on the forwarding thread or close().
     */
    private val agentIpc by lazy { ipcFactory.create(ipcKey) }

    @TestOnly
    @Suppress("unused")
    fun getSshAgentIpc(): SshAgentIpc = agentIpc

    private fun startForwarding() {
        try {
            agentIpc.open()
            agentStarted.complete(Unit)

            logger.info("Forwarding started")
            // Connections are served one after another, so a slow client delays every other
            // client.
            while (lifetime.isAlive && agentIpc.isOpen) {
                try {
                    agentIpc.accept().use { streams ->
                        logger.info("Accepted connection")
                        try {
                            processAcceptedIPC(streams)
                        } catch (e: ClosedChannelException) {
                            // Rethrown so the outer catch can stop the loop; any other handler
                            // error is only logged, and forwarding goes on with the next
                            // connection.
                            throw e
                        } catch (e: Throwable) {
                            logger.error("IPC message handler failed", e)
                        }
                    }
                } catch (ce: ClosedChannelException) {
                    logger.info("Channel ${agentIpc.key} is closed: ${ce.message}")
                    break
                }
            }
        }
        catch (e: IOException) {
            // If the IPC was already open, the deferred is already complete and this has no
            // effect; otherwise start() throws this exception.
            agentStarted.completeExceptionally(e)
            logger.error("Unable to accept connection", e)
        }
        catch (e: Throwable) { // UnsatisfiedLinkError and other
            agentStarted.completeExceptionally(e)
            logger.error("Unable to accept choose pipe for ssh agent", e)
        }
        finally {
            // Close and cleanup are guarded separately, so cleanup still runs when close fails.
            try {
                agentIpc.close()
            } catch(e: IOException) {
                logger.error("error closing ipc", e)
            }
            logger.trace("IPC closed: ${agentIpc.key}")
            try {
                agentIpc.cleanup()
            } catch (e: Throwable) {
                logger.warn("Failed to clean up ipc: ${e.message}")
            }
        }
    }

    /**
     * Frames use a 4-byte big-endian length followed by that many bytes, and the loop runs until
     * the client ends the stream. A negative length makes readNBytes throw, which is logged and
     * closes the connection.
     */
    private fun processAcceptedIPC(streams: SshAgentIpc.Streams) = DataInputStream(streams.inputStream).use { incomingMessages ->
        DataOutputStream(streams.outputStream).use { outgoingMessages ->
            try {
                while (true) {
                    val messageLength = incomingMessages.readInt() // In bytes
                    if (logger.isTraceEnabled) {
                        logger.trace("Message length $messageLength")
                    }
                    // Parsing each frame from its own buffer keeps reads within messageLength
                    // bytes. A truncated frame raises EOFException, which is handled like a normal
                    // end of stream.
                    DataInputStream(incomingMessages.readNBytes(messageLength).inputStream()).use { messageStream ->
                        processIncomingMessage(messageStream, outgoingMessages)
                    }
                }
            } catch (e: EOFException) {
                // Stream closed normally
                logger.info("Stream closed")
            } catch (e: ClosedChannelException) {
                logger.info("Channel is closed")
                throw e
            } catch (e: Throwable) {
                logger.error("Failed to process incoming message", e)
            }
        }
    }

    private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
        // The message type byte; the handlers below read the rest of the frame.
        val message = incomingMessageStream.readByte()

        // The reply is built in memory first so its size can be written before it as the frame
        // length.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val response = DataOutputStream(byteArrayOutputStream)
        if (message == SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value) {
            if (logger.isTraceEnabled) {
                logger.trace("Forwarding extension request")
            }

            // The extension payload is only logged; extension requests are answered with a failure.
            val hostListAsJson = incomingMessageStream.readUTF()

            if (logger.isTraceEnabled) {
                logger.trace("Received hosts: $hostListAsJson")
            }

            response.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
            // The client gets a 5-byte reply: a length of 1, then the failure byte. The return
            // skips the shared write at the end, which would otherwise send a second frame.
            dataOutputStream.writeInt(byteArrayOutputStream.toByteArray().size)
            dataOutputStream.write(byteArrayOutputStream.toByteArray())
            // Here we must return
            return
        }

        if (message == SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value) {
            if (logger.isTraceEnabled) {
                logger.trace("Forwarding identities request")
            }
            val identities = try {
                sshRemoteAgentProxy.requestIdentities(
                    RequestIdentitiesArg(processInfo = agentIpc.requesterProcessInfo)
                )
            } catch (e: Throwable) {
                logger.warn("Failed to request identities from proxy (agent might not be running or available)", e)
                // A failing proxy yields an answer with zero identities, not a failure reply.
                emptyList()
            }
            if (logger.isTraceEnabled) {
                logger.trace("Keys received")
            }

            // Example: one 51-byte key with a 10-byte comment gives 1+4+4+51+4+10 = 74 bytes.
            response.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
            response.writeInt(identities.size)
            identities.forEach {
                val (publicKey, comment) = it
                response.writeInt(publicKey.size)
                response.write(publicKey)
                response.writeInt(comment.size)
                response.write(comment)
            }
        }
        else if (message == SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value) {
            if (logger.isTraceEnabled) {
                logger.trace("Forwarding signing request")
            }
            // Fields are read in this order: key blob, data to sign, then flags.
            val publicKeyLen = incomingMessageStream.readInt()
            val publicKey = incomingMessageStream.readNBytes(publicKeyLen)
            val dataLen = incomingMessageStream.readInt()
            val data = incomingMessageStream.readNBytes(dataLen)
            // toUInt keeps the bit pattern, so flags with the high bit set stay intact.
            val flags = incomingMessageStream.readInt()

            // An exception here is not caught in this method; it is logged in processAcceptedIPC,
            // and that connection ends without a reply.
            val signatureResult = sshRemoteAgentProxy.sign(
                SignRequestArg(
                    publicKey = publicKey,
                    data = data,
                    flags = flags.toUInt(),
                    processInfo = agentIpc.requesterProcessInfo,
                )
            )
            if (logger.isTraceEnabled) {
                logger.trace("Signing finished")
            }

            // If the result is neither subtype, the response stays empty and the client gets a
            // zero-length frame.
            if (signatureResult is SuccessSignRequestResult) {
                if (logger.isTraceEnabled) {
                    logger.trace("Sending success")
                }
                response.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
                response.writeInt(signatureResult.signature.size)
                response.write(signatureResult.signature)
            } else if (signatureResult is FailureSignRequestResult) {
                if (logger.isTraceEnabled) {
                    logger.trace("Sending failure")
                }
                response.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
            }

        }
        else {
            if (logger.isTraceEnabled) {
                // No reply byte is written, so the client receives a frame with length 0.
                logger.trace("Dropped message without action: $message")
            }
        }

        val responseByteArray = byteArrayOutputStream.toByteArray()
        dataOutputStream.writeInt(responseByteArray.size)
        dataOutputStream.write(responseByteArray)
    }

  suspend fun start() {
      if (forwardingThread.isAlive) {
          // This only stops concurrent starts. Once the thread has finished, a second call fails
          // inside Thread.start with IllegalThreadStateException.
          throw IllegalArgumentException("Thread already started")
      }
      forwardingThread.start()
      // Suspends until the IPC is open, and rethrows any error from opening it.
      agentStarted.await()
    }

  @Suppress("unused")
  fun waitFor(timeoutMs: Long) {
      // Per Thread.join, a timeout of 0 waits until the thread ends.
      forwardingThread.join(timeoutMs)
    }

    @Suppress("unused")
    fun isAlive(): Boolean = forwardingThread.isAlive

    @Throws(IOException::class)
    fun close() {
        // Only closes the endpoint; cleanup is done by the forwarding thread's finally block.
        agentIpc.close()
    }

    companion object {
        private val logger = Logger.getInstance(SshAgentForwarder::class.java)
        /**
         * Chosen once per process from the OS; on any other OS, initializing the companion throws.
         */
        val ipcFactory: SshAgentIpcFactory = run {
            when {
                SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
                SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
                else -> error("ssh agent forwarding is not supported on this OS")
            }
        }
    }
}
