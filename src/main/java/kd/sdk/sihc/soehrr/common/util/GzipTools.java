/*
 * Compresses json text as "base64" followed by the Base64 of its gzipped UTF-8 bytes, and reverses
 * this. Java-serialised objects get the same gzip and Base64 wrapping, but without the prefix. The
 * prefix lets uncompressJson tell compressed text from plain json, so one reader accepts both.
 * Both gzip helpers turn IOException into UncheckedIOException.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 表格 json 的压缩格式："base64" + Base64(gzip(json))；对象的字节序列化同样经 gzip 和 Base64
 */
public final class GzipTools {

    private static final String PREFIX = "base64";

    private GzipTools() {
    }

    /**
     * 压缩 json
     */
    public static String compressJson(String json) {
        if (json == null) {
            return null;
        }
        return PREFIX + Base64.getEncoder().encodeToString(gzip(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 解压 json；不带 "base64" 前缀的文本本身就是 json，原样返回
     */
    public static String uncompressJson(String compressed) {
        // Plain json begins with "{" or "[", not with the prefix, so it passes through unchanged;
        // null passes too.
        if (compressed == null || !compressed.startsWith(PREFIX)) {
            return compressed;
        }
        // The prefix is cut off before decoding because it is not part of the Base64 payload.
        return new String(gunzip(Base64.getDecoder().decode(compressed.substring(PREFIX.length()))),
            StandardCharsets.UTF_8);
    }

    /**
     * 对象序列化为压缩后的 Base64 文本
     */
    public static String toByteSerialized(Object obj) {
        // obj must be Serializable or the cast throws ClassCastException; the result carries no
        // prefix, so it belongs to deSerializedBytes, not uncompressJson.
        return Base64.getEncoder().encodeToString(gzip(SerializationUtils.serialize((Serializable) obj)));
    }

    /**
     * toByteSerialized 的逆过程
     */
    public static <T> T deSerializedBytes(String text) {
        // T is unchecked, so a wrong target type fails with ClassCastException where the caller
        // assigns the result.
        return SerializationUtils.deserialize(gunzip(Base64.getDecoder().decode(text)));
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray; closing writes the gzip
        // trailer, without which the bytes could not be read back.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the data, which ends the loop.
            for (int n = gz.read(buf); n > 0; n = gz.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
