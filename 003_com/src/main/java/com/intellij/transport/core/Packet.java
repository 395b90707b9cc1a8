package com.intellij.transport.core;

import com.intellij.ide.registry.ApplicationContext;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Packet {
    @NotNull
    private final Payload payload;
    private final Endpoint endpoint;
    private static final String tag;

    static {
        // decodes the tag one character at a time
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        boolean decode = length <= 1;
        int seed = 114;
        while (true) {
            if (decode) {
                chars[index] = (char) (chars[index] ^ seed ^ (index % 7 == 0 ?
                        28 :
                        (index % 7 == 1 ? 16 : (index % 7 == 2 ?
                                6 :
                                (index % 7 == 3 ? 91 : (index % 7 == 4 ?
                                        63 :
                                        (index % 7 == 5 ? 121 :
                                                15)))))));
                ++index;
                decode = false;
                continue;
            }
            if (length <= index) {
                tag = new String(chars).intern();
                break;
            }
            decode = true;
        }
    }

    public Packet(
            char register,
            short registerVersion,
            byte[] payload,
            int buildNumber,
            Endpoint endpoint
    ) {
        long l = (long) register << 48 | (long) registerVersion << 48 >>> 16 | (long) buildNumber << 32 >>> 32;
        this.payload = new Payload(payload);
        this.endpoint = endpoint;
        if (ApplicationContext.getFlags() != null) {
            TransportException.setMessages(new String[5]);
        }
    }

    public Endpoint getEndpoint(
            long key
    ) {
        return this.endpoint;
    }


    public byte[] readBytes(
            long key
    ) {
        try {
            long payloadKey = key ^ 0xacdaedbf8cfL;
            Object[] arguments = FieldLookup.arguments(payloadKey);
            // the payload's private accessor is invoked through reflection
            Method method = FieldLookup.method(-240960275317904832L, key);
            try {
                return (byte[]) method.invoke(this.payload, arguments);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString(
    ) {
        return Packet.tag +
               this.endpoint +
               "" +
               this.payload +
               "";
    }

    @Override
    public boolean equals(
            Object o
    ) {
        Packet packet = this;
        if (TransportException.getMessages() == null) return true;
        return packet == o || o instanceof Packet && Objects.equals(this.endpoint, ((Packet) o).endpoint) &&
               Objects.equals(this.payload, ((Packet) o).payload);
    }

    @Override
    public int hashCode(
    ) {
        String[] messages = TransportException.getMessages();
        Payload payload = this.payload;
        int hash = payload.hashCode();
        int result = 29 * hash;
        if (messages == null) {
            result += this.endpoint.hashCode();
            ApplicationContext.setFlags(new int[1]);
        } else {
            result += this.endpoint == null ?
                    0 :
                    this.endpoint.hashCode();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown
    ) throws T {
        throw (T) thrown;
    }
}
