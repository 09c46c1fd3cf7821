package com.apptimize;

import java.nio.charset.Charset;

// A payload carried in a string, one char a byte.
final class StringEncoder
{
    static byte[] decode(String encoded) {
        return toBytes(encoded);
    }

    static byte[] toBytes(String encoded) {
        return encoded.getBytes(Charset.forName("ISO-8859-1"));
    }
}
