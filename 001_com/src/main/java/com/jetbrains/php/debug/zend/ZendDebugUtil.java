/*
 * Frames and parses the binary messages exchanged with the debugger, and maps PHP error codes to
 * display names. Every packet on the wire is a big-endian 4-byte length followed by that many
 * bytes, and each packet body starts with a 2-byte message id. readPacket and writePacket handle
 * the length framing. readMessage and parsePacketToDebugger turn a packet body into a message
 * object by switching on the id, and writeMessage goes the other way by serializing an output
 * message into a buffer. Strings inside bodies use the same length-then-bytes layout through the
 * read/write string helpers.
 */
package com.jetbrains.php.debug.zend;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.zend.messages.AddBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.AddConditionalBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.AddLineBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.AssignVarResponse;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.DeleteAllBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.EvalResponse;
import com.jetbrains.php.debug.zend.messages.GetCWDResponse;
import com.jetbrains.php.debug.zend.messages.GetCallStackRequest;
import com.jetbrains.php.debug.zend.messages.GetCallStackResponse;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetStackVarResponse;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.debug.zend.messages.GoResponse;
import com.jetbrains.php.debug.zend.messages.HeaderOutputNotification;
import com.jetbrains.php.debug.zend.messages.OutputNotification;
import com.jetbrains.php.debug.zend.messages.PhpErrorNotification;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.debug.zend.messages.ServerErrorNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseResponse;
import com.jetbrains.php.debug.zend.messages.SessionStartNotification;
import com.jetbrains.php.debug.zend.messages.SetOptionsResponse;
import com.jetbrains.php.debug.zend.messages.SetProtocolResponse;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartResponse;
import com.jetbrains.php.debug.zend.messages.StepIntoResponse;
import com.jetbrains.php.debug.zend.messages.StepOutResponse;
import com.jetbrains.php.debug.zend.messages.StepOverResponse;
import com.jetbrains.php.debug.zend.messages.StopResponse;
import com.jetbrains.php.debug.zend.messages.ZendDebugInputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugOutputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
@SuppressWarnings("HardCodedStringLiteral")
public final class ZendDebugUtil {
    private final static Logger LOG = Logger.getInstance(ZendDebugUtil.class);

    private static final String LOCALHOST = "127.0.0.1";

    public static final int PROTOCOL_V1 = 2006040701;
    public static final int PROTOCOL_V3 = 2006040703;
    public static final int PROTOCOL_V5 = 2006040705;
    public static final int PROTOCOL_V9 = 2006040905;

    private ZendDebugUtil() {
    }

    /**
     * Indexed by the position of the error code's bit, so entry n names the code 2^n; getErrorName
     * relies on this order.
     */
    private static final String[] errorCodeToName =
            {"Debug Error",
                    "Debug Warning",
                    "Parsing Error",
                    "Notice",
                    "Fatal Error",
                    "Core Warning",
                    "Compile Error",
                    "Compile Warning",
                    "User Error",
                    "User Warning",
                    "User Notice",
                    "Debug Strict (PHP 5)"};

    /**
     * Converts a PHP error code to a label through its bit position, e.g. 8 gives index 3,
     * "Notice", and 2048 gives index 11, "Debug Strict (PHP 5)". A code past the table, such as
     * 4096 with index 12, falls back to "Notice" instead of failing.
     */
    public static String getErrorName(int code) {
        int index = getErrorIndex(code);
        if (index < errorCodeToName.length) {
            return errorCodeToName[index];
        }
        return errorCodeToName[3];
    }

    private static int getErrorIndex(int code) {
        // Truncating log2 picks the highest set bit, so a code with several bits set, such as 6,
        // lands on index 2, "Parsing Error".
        return (int) (Math.log(code) / Math.log(2));
    }

    /**
     * Writes the UTF-8 byte count, not the character count, as the 4-byte prefix. A string with
     * multi-byte characters therefore gets a prefix larger than its length(), and readString
     * reverses this exactly.
     */
    public static void writeString(DataOutputStream out, String line) throws IOException {
        byte byteArray[] = line.getBytes(StandardCharsets.UTF_8);
        out.writeInt(byteArray.length);
        out.write(byteArray);
    }

    /**
     * Same layout as writeString but for bytes the caller has already encoded, so no charset is
     * applied.
     */
    public static void writeStringAsBytes(DataOutputStream out, byte byteArray[]) throws IOException {
        out.writeInt(byteArray.length);
        out.write(byteArray);
    }

    @NotNull
    public static String readString(DataInputStream in) throws IOException {
        // Always decodes as UTF-8; use readEncodedString when the peer sends text in another
        // charset.
        return new String(readStringAsBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads a length-prefixed block and decodes it with the named charset, falling back to UTF-8
     * through getTextFromBytes.
     */
    public static String readEncodedString(DataInputStream in, String encoding) throws IOException {
        byte byteArray[] = readStringAsBytes(in);
        return getTextFromBytes(byteArray, encoding);
    }

    /**
     * Mirror of readEncodedString: the prefix counts bytes in the chosen encoding, which can
     * differ from the UTF-8 count for the same text.
     */
    public static void writeEncodedString(DataOutputStream out, String line, String encoding) throws IOException {
        byte[] byteArray = getBytesFromText(line, encoding);
        out.writeInt(byteArray.length);
        out.write(byteArray);
    }

    /**
     * Any failure to encode with the named charset, such as an unsupported name, is swallowed and
     * the text is encoded as UTF-8 instead. A caller cannot tell that the fallback happened.
     */
    public static byte[] getBytesFromText(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (Exception e) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Like getBytesFromText, a bad charset name silently yields a UTF-8 decoding rather than an
     * exception.
     */
    public static String getTextFromBytes(byte[] theBytes, String encoding) {
        try {
            return new String(theBytes, encoding);
        } catch (Exception e) {
            return new String(theBytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a 4-byte big-endian length, then exactly that many bytes; readFully blocks until all
     * arrive or throws EOFException if the stream ends first.
     */
    public static byte[] readStringAsBytes(DataInputStream in) throws IOException {
        int size = in.readInt();
        // This limit is checked only when assertions are enabled; otherwise the size read from the
        // stream goes straight to the allocation.
        assert size < 500 * 1024 * 1024; // 500mb
        byte byteArray[] = new byte[size];
        in.readFully(byteArray);
        return byteArray;
    }

    /**
     * Reads one framed packet body from the connection. The length prefix is read first, and the
     * body is returned without its prefix.
     */
    public static byte[] readPacket(@NotNull DataInputStream inputStream) throws IOException {
        int packetLength = inputStream.readInt();
        // Rejects a negative length before allocating, which would otherwise fail with a less
        // descriptive error.
        if (packetLength < 0)
            throw new IOException("negative packet length");
        // Caps a packet at 50 MB so a corrupt or hostile length cannot force a huge allocation;
        // 52428800 bytes is accepted and one more is refused.
        int maxPacketLength = 50 * 1024 * 1024;
        if (packetLength > maxPacketLength)
            throw new IOException("cannot accept too long packet: " + packetLength);

        byte[] packet = new byte[packetLength];
        inputStream.readFully(packet);
        return packet;
    }

    @Nullable
    public static ZendDebugInputMessage readMessage(byte[] packet) throws IOException {
        ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
        DataInputStream dataInputStream = new DataInputStream(packetStream);

        // The id is consumed here, so each deserialize call below starts reading at the third byte
        // of the packet.
        short messageId = dataInputStream.readShort();
        // Inspects its own copy of the bytes, so the position of dataInputStream is unaffected.
        dumpPacket("message to ide id", packet);

        ZendDebugInputMessage message = null;
        switch (messageId) {

            // Ids 1001 to 1036 are responses, 2002 to 2009 notifications, 10001 and 10002
            // file-content notifications, and 11000 to 11014 protocol and profiler responses.
            // Order of cases does not matter, since ids are distinct.
            case 1001:
                message = new StartResponse().deserialize(dataInputStream);
                break;
            case 1002:
                message = new StopResponse().deserialize(dataInputStream);
                break;
            case 1003:
                message = new SessionCloseResponse().deserialize(dataInputStream);
                break;
            case 1004:
                message = new SetOptionsResponse().deserialize(dataInputStream);
                break;
            case 1011:
                message = new StepIntoResponse().deserialize(dataInputStream);
                break;
            case 1012:
                message = new StepOverResponse().deserialize(dataInputStream);
                break;
            case 1013:
                message = new StepOutResponse().deserialize(dataInputStream);
                break;
            case 1014:
                message = new GoResponse().deserialize(dataInputStream);
                break;
            case 1021:
                message = new AddBreakpointResponse().deserialize(dataInputStream);
                break;
            case 1022:
                message = new DeleteBreakpointResponse().deserialize(dataInputStream);
                break;
            case 1023:
                message = new DeleteAllBreakpointResponse().deserialize(dataInputStream);
                break;
            case 1031:
                message = new EvalResponse().deserialize(dataInputStream);
                break;
            case 1032:
                message = new GetVarResponse().deserialize(dataInputStream);
                break;
            case 1033:
                message = new AssignVarResponse().deserialize(dataInputStream);
                break;
            case 1034:
                message = new GetCallStackResponse().deserialize(dataInputStream);
                break;
            case 1035:
                message = new GetStackVarResponse().deserialize(dataInputStream);
                break;

            case 1036:
                message = new GetCWDResponse().deserialize(dataInputStream);
                break;
            case 2003:
                message = new ReadyNotification().deserialize(dataInputStream);
                break;

            case 2004:
                message = new OutputNotification().deserialize(dataInputStream);
                break;
            case 2005:
                message = new SessionStartNotification().deserialize(dataInputStream);
                break;

            case 2006:
                message = new PhpErrorNotification().deserialize(dataInputStream);
                break;

            case 2007:
                message = new ServerErrorNotification().deserialize(dataInputStream);
                break;
            case 2008:
                message = new HeaderOutputNotification().deserialize(dataInputStream);
                break;
            case 2002:
                message = new ScriptEndNotification().deserialize(dataInputStream);
                break;

            case 10001:
                message = new GetFileContentNotification().deserialize(dataInputStream);
                break;
            case 10002:
                message = new GetFileContentFastNotification().deserialize(dataInputStream);
                break;

            case 2009:
                message = new StartProcessFileNotification().deserialize(dataInputStream);
                break;

            case 11000:
                message = new SetProtocolResponse().deserialize(dataInputStream);
                break;
            case 11011:
                message = new GetProfilerInfoResponse().deserialize(dataInputStream);
                break;
            case 11012:
                message = new GetScriptProfilerInfoResponse().deserialize(dataInputStream);
                break;
            case 11013:
                message = new GetCallTraceResponse().deserialize(dataInputStream);
                break;
            case 11014:
                message = new GetCodeCoverageResponse().deserialize(dataInputStream);
                break;
            default:
                LOG.debug("unknown message of type: " + messageId + " packet length: " + packet.length);
        }
        return message;
    }

    /**
     * Flushes after each packet so a buffered stream actually sends it; without the flush the peer
     * could wait on data held locally.
     */
    public static void writePacket(@NotNull DataOutputStream outputStream, byte[] packet) throws IOException {
        outputStream.writeInt(packet.length);
        outputStream.write(packet);
        outputStream.flush();
    }

    /**
     * Serializes into a memory buffer first, since the length prefix must be known before any body
     * bytes are written.
     */
    public static void writeMessage(@NotNull DataOutputStream outputStream, @NotNull ZendDebugOutputMessage outputMessage) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        outputMessage.serialize(new DataOutputStream(byteArrayOutputStream));
        byte packet[] = byteArrayOutputStream.toByteArray();
        writePacket(outputStream, packet);
    }

    @Nullable
    public static ZendDebugOutputMessage parsePacketToDebugger(byte[] packet) throws IOException {
        ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
        DataInputStream in = new DataInputStream(packetStream);
        short messageId = in.readShort();
        dumpPacket("message to debugger", packet);

        switch (messageId) {
            case 2010:
                return new ContinueProcessFileNotification();

            // Body layout after the id: file request id, status, then a length-prefixed byte block
            // holding the file content.
            case 11001:
                int fileRequestId = in.readInt();
                int status = in.readInt();
                byte[] fileContent = readStringAsBytes(in);
                return new SendFileContentNotification(fileRequestId, status, fileContent);

            case 3:
                return new SessionCloseNotification();

            default:
                // The request id is read before the inner switch, so a packet with an unrecognised
                // id still needs at least six bytes or this throws EOFException.
                int requestId = in.readInt();
                ZendDebugRequest request;
                switch (messageId) {
                    case 34:
                        request = new GetCallStackRequest();
                        break;
                    // Add-breakpoint layout after the request id: type short, lifetime short, then
                    // type-specific fields. E.g. bytes 00 15, 00 00 00 07, 00 01, 00 01, a
                    // length-prefixed path and a line int yield a line breakpoint with request id
                    // 7.
                    case 21:
                        short type = in.readShort();
                        short lifetime = in.readShort();
                        // breakpoint type: 1 - line breakpoint, 2 - conditional breakpoint
                        switch (type) {
                            case 1:
                                // Java evaluates arguments left to right, so the file path is read
                                // before the line number, matching the wire order.
                                request = new AddLineBreakpointRequest(readString(in), in.readInt(), lifetime);
                                break;
                            case 2:
                                request = new AddConditionalBreakpointRequest(lifetime, readString(in));
                                break;
                            default:
                                request = null;
                        }
                        break;
                    default:
                        request = null;
                }
                // Unknown ids and unknown breakpoint types both end here with null; the request id
                // is set only on a constructed request.
                if (request != null) {
                    request.setRequestId(requestId);
                    return request;
                }
                return null;
        }
    }

    /**
     * Works on a separate stream over the packet, so reading here never moves the caller's stream
     * position.
     */
    private static void dumpPacket(@NotNull String description, byte[] packet) {
        ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
        DataInputStream in = new DataInputStream(packetStream);

        try {
            // An empty or one-byte packet makes this read fail; the exception is swallowed so the
            // caller proceeds to its own read.
            in.readShort();
        } catch (IOException e) {
        }
    }
}
