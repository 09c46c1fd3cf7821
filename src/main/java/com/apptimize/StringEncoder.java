/*
 * ISO-8859-1 turns each char from 0 to 255 into one byte of that value; decode simply calls
 * toBytes.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;

// A payload carried in a string, one char a byte.
final class StringEncoder
{
    static byte[] decode(String encoded) {
        return toBytes(encoded);
    }

    static byte[] toBytes(String encoded) {
        return encoded.getBytes(StandardCharsets.ISO_8859_1);
    }
}
