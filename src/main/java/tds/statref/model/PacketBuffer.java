/*
 * Wraps a received packet in a growable byte buffer whose layout starts with a 20-byte header. The
 * first four bytes hold a little-endian length, and the body begins at offset 20. Callers read the
 * length and 16-byte values from the header, verify the body's MD5 against an expected digest, and
 * then copy the body to an output stream. Every read uses the backing array directly; that array's
 * length is the buffer's capacity, not the count of bytes written.
 */
package tds.statref.model;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PacketBuffer extends ByteArrayOutputStream {
    // Little-endian 32-bit value stored in the first four bytes.
    public int readLength() {
        if (this.buf == null || this.buf.length < 4) {
            return 0;
        }
        // Example: bytes 0x10 0x01 0x00 0x00 give 0x10 + (0x01 << 8) = 272. Masking with 0xff
        // stops sign extension of negative bytes.
        return ((this.buf[0] & 0xff) << 0) | ((this.buf[1] & 0xff) << 8) | ((this.buf[2] & 0xff) << 16) | ((this.buf[3] & 0xff) << 24);
    }

    // Copies 16 bytes starting at index, padding with zeros past the end of the buffer.
    public void readBytesAt(int index, byte[] dest) {
        int i = 0;
        while (i < 16) {
            if (index < this.buf.length) {
                dest[i] = this.buf[index];
            } else {
                dest[i] = 0;
            }
            i++;
            index++;
        }
    }

    public void writeBody(DataOutputStream out, int length) throws IOException {
        // This copies length bytes from offset 20. It throws if the backing array is shorter than
        // 20 + length.
        out.write(this.buf, 20, length);
    }

    // The body starts after a 20-byte header; compares its MD5 digest with the expected one.
    public boolean checkMd5(byte[] expected, int length) {
        // This rejects a body length that would run past the backing array, before any hashing is
        // done.
        if (length > this.buf.length - 20) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        digest.update(this.buf, 20, length);
        byte[] computed = digest.digest();
        if (computed.length != 16) {
            return false;
        }
        // expected must have at least 16 bytes. Only the first 16 are compared.
        for (int index = 0; index < 16; index++) {
            if (computed[index] != expected[index]) {
                return false;
            }
        }
        return true;
    }
}
