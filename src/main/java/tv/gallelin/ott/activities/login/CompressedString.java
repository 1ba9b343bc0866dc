/*
 * Turns a string into Base64 text of its zlib-compressed UTF-8 bytes and back again, so
 * decompressToString(compress(s)) gives back s.
 */
package tv.gallelin.ott.activities.login;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;

public class CompressedString {

    public static String compress(String str) throws java.io.UnsupportedEncodingException {
        // deflate fills at most 8 bytes per pass, so a 20-byte compressed result is drained in
        // three passes of 8, 8 and 4 bytes.
        byte[] buffer = new byte[8];
        byte[] input = str.getBytes("UTF-8");
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (!compresser.finished()) {
            int compressedDataLength = compresser.deflate(buffer);
            output.write(buffer, 0, compressedDataLength);
        }
        // end releases the Deflater's native memory; the Inflater below is ended in a finally
        // block for the same reason.
        compresser.end();
        return new String(Base64.encodeBase64(output.toByteArray()));
    }

    public static String decompressToString(String str) throws java.io.UnsupportedEncodingException, java.util.zip.DataFormatException {
        byte[] input = Base64.decodeBase64(str);
        Inflater decompresser = new Inflater();
        decompresser.setInput(input, 0, input.length);
        // Output is inflated 102400 bytes at a time until inflate gives no more.
        byte[] result = new byte[102400];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            int resultLength;
            // The loop stops at the first pass that produces no bytes.
            while ((resultLength = decompresser.inflate(result)) > 0) {
                output.write(result, 0, resultLength);
            }
        } finally {
            decompresser.end();
        }
        return new String(output.toByteArray(), "UTF-8");
    }
}
