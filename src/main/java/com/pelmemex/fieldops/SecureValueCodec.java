/*
 * Encodes a string as a "v2|" text record. Its UTF-8 bytes get a 10-byte header, are gzipped when
 * at least 32 KiB and smaller that way, then are split into 32 KiB frames, each sealed separately
 * with AES-GCM. Every frame's authenticated data covers a fixed label, the preferences name, the
 * key, a random salt, total framed length, frame count and frame index, so a frame that is
 * reordered, dropped or moved to another record fails authentication. decrypt checks the form and
 * size of every field before decrypting; unpack then checks the header and length against declared
 * values. Malformed input raises IllegalArgumentException.
 */
package com.pelmemex.fieldops;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Compressed, authenticated, size-bounded encoding for Android-Keystore-protected records. */
final class SecureValueCodec {
  static final String PREFIX = "v2|";
  /**
   * Caps UTF-8 plaintext at 32 MiB; decrypt derives its text and framed-length limits from it.
   */
  static final int MAX_VALUE_BYTES = 32 * 1024 * 1024;
  /**
   * Frame size, also the smallest plaintext for which compression is tried.
   */
  static final int FRAME_BYTES = 32 * 1024;
  private static final int MAGIC = 0x464F5053;
  /**
   * Header layout: 4-byte magic, 1-byte version, 1-byte compression flag and 4-byte plaintext
   * length.
   */
  private static final int HEADER_BYTES = 10;
  private static final SecureRandom random = new SecureRandom();

  static String encrypt(String preferences, String key, String value, SecretKey secret)
      throws Exception {
    // UTF-8 never takes fewer bytes than UTF-16 chars, so an over-long string is rejected before
    // encoding.
    if (value.length() > MAX_VALUE_BYTES) throw invalid();
    // REPORT makes an unpaired surrogate throw instead of being silently replaced.
    ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(value));
    if (bytes.remaining() > MAX_VALUE_BYTES) throw invalid();
    byte[] plain = new byte[bytes.remaining()];
    bytes.get(plain);
    byte[] framed = pack(plain);
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    // Ceiling division: 70,000 framed bytes gives (70,000 + 32,767) / 32,768 = 3 frames, the last
    // holding 4,464 bytes.
    int frameCount = (framed.length + FRAME_BYTES - 1) / FRAME_BYTES;
    StringBuilder result = new StringBuilder(PREFIX)
        .append(Base64.getEncoder().encodeToString(salt)).append('|')
        .append(framed.length).append('|').append(frameCount);
    for (int index = 0; index < frameCount; index++) {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed; the cipher chooses one per frame and it is stored from getIV.
      cipher.init(Cipher.ENCRYPT_MODE, secret);
      cipher.updateAAD(aad(preferences, key, salt, framed.length, frameCount, index));
      int offset = index * FRAME_BYTES;
      byte[] encrypted = cipher.doFinal(framed, offset,
          Math.min(FRAME_BYTES, framed.length - offset));
      // Record layout: "v2|salt|framedLength|frameCount" followed by one "|iv.ciphertext" per
      // frame.
      result.append('|')
          .append(Base64.getEncoder().encodeToString(cipher.getIV())).append('.')
          .append(Base64.getEncoder().encodeToString(encrypted));
    }
    return result.toString();
  }

  static String decrypt(String preferences, String key, String encrypted, SecretKey secret)
      throws Exception {
    // Bounds the text length before splitting so oversized input is rejected cheaply.
    if (encrypted == null || !encrypted.startsWith(PREFIX)
        || encrypted.length() > MAX_VALUE_BYTES * 2 + 20) throw invalid();
    // Limit -1 keeps trailing empty parts, so a stray trailing separator changes the part count
    // and is rejected.
    String[] parts = encrypted.split("\\|", -1);
    if (parts.length < 5 || !"v2".equals(parts[0]) || parts[1].length() != 24) throw invalid();
    byte[] salt = Base64.getDecoder().decode(parts[1]);
    // Re-encoding and comparing rejects any salt text that is not the canonical base64 of 16
    // bytes.
    if (salt.length != 16 || !Base64.getEncoder().encodeToString(salt).equals(parts[1])) throw invalid();
    int framedLength = integer(parts[2]);
    int frameCount = integer(parts[3]);
    // Frame count is recomputed from the length and must match; parts hold four header fields plus
    // one per frame, so framedLength 10 needs exactly 5 parts.
    if (framedLength < HEADER_BYTES || framedLength > MAX_VALUE_BYTES + HEADER_BYTES ||
        frameCount != (framedLength + FRAME_BYTES - 1) / FRAME_BYTES || parts.length != frameCount + 4)
      throw invalid();
    ByteArrayOutputStream framed = new ByteArrayOutputStream(framedLength);
    for (int index = 0; index < frameCount; index++) {
      String[] frame = parts[index + 4].split("\\.", -1);
      // Every frame but the last holds FRAME_BYTES; the last holds the remainder.
      int frameLength = Math.min(FRAME_BYTES, framedLength - index * FRAME_BYTES);
      // A 16-char IV is base64 of 12 bytes; the ciphertext bound equals the base64 length of
      // frameLength plus a 16-byte tag, e.g. 32,768 gives 43,712 chars.
      if (frame.length != 2 || frame[0].length() != 16 ||
          frame[1].length() > ((frameLength + 18) / 3) * 4)
        throw invalid();
      byte[] iv = Base64.getDecoder().decode(frame[0]);
      byte[] cipherBytes = Base64.getDecoder().decode(frame[1]);
      if (iv.length != 12 || cipherBytes.length != frameLength + 16) throw invalid();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
      // The authenticated data must be rebuilt exactly as in encrypt, or doFinal fails the tag
      // check.
      cipher.updateAAD(aad(preferences, key, salt, framedLength, frameCount, index));
      byte[] plain = cipher.doFinal(cipherBytes);
      if (plain.length != frameLength) throw invalid();
      framed.write(plain);
    }
    return unpack(framed.toByteArray());
  }

  private static byte[] pack(byte[] plain) throws Exception {
    byte[] payload = plain;
    int compression = 0;
    // Compression is kept only when it shrinks the data.
    if (plain.length >= FRAME_BYTES) {
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
        gzip.write(plain);
      }
      if (compressed.size() < plain.length) {
        payload = compressed.toByteArray();
        compression = 1;
      }
    }
    ByteArrayOutputStream framed = new ByteArrayOutputStream(payload.length + HEADER_BYTES);
    try (DataOutputStream data = new DataOutputStream(framed)) {
      data.writeInt(MAGIC);
      data.writeByte(2);
      data.writeByte(compression);
      // Stores the uncompressed length so unpack can bound decompression.
      data.writeInt(plain.length);
      data.write(payload);
    }
    return framed.toByteArray();
  }

  private static String unpack(byte[] framed) throws Exception {
    if (framed.length < HEADER_BYTES) throw invalid();
    ByteBuffer header = ByteBuffer.wrap(framed);
    if (header.getInt() != MAGIC || header.get() != 2) throw invalid();
    int compression = header.get();
    int plainLength = header.getInt();
    if (plainLength < 0 || plainLength > MAX_VALUE_BYTES ||
        (compression != 0 && compression != 1)) throw invalid();
    byte[] plain;
    if (compression == 0) {
      // Uncompressed payload must be exactly the declared length.
      if (framed.length - HEADER_BYTES != plainLength) throw invalid();
      plain = Arrays.copyOfRange(framed, HEADER_BYTES, framed.length);
    } else {
      // The initial buffer is capped at 64 KiB rather than trusting the declared length.
      ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(plainLength, 64 * 1024));
      try (GZIPInputStream gzip = new GZIPInputStream(
          new ByteArrayInputStream(framed, HEADER_BYTES, framed.length - HEADER_BYTES))) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = gzip.read(buffer)) != -1) {
          // Stops once output would exceed the declared length, so data that expands further is
          // rejected without buffering it all.
          if (count > plainLength - output.size()) throw invalid();
          output.write(buffer, 0, count);
        }
      }
      // Also rejects output shorter than declared.
      if (output.size() != plainLength) throw invalid();
      plain = output.toByteArray();
    }
    // Strict decoding rejects byte sequences that are not valid UTF-8.
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(plain)).toString();
  }

  private static byte[] aad(String preferences, String key, byte[] salt, int framedLength,
      int frameCount, int frameIndex) throws Exception {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try (DataOutputStream data = new DataOutputStream(result)) {
      // writeUTF length-prefixes each string, so a name and key such as "ab","c" and "a","bc"
      // yield different data.
      data.writeUTF("ClearCurrent local record v2");
      data.writeUTF(preferences);
      data.writeUTF(key);
      data.write(salt);
      data.writeInt(framedLength);
      data.writeInt(frameCount);
      data.writeInt(frameIndex);
    }
    return result.toByteArray();
  }

  private static int integer(String value) {
    // Accepts one to nine digits with no sign or leading zero, so zero is rejected and the value
    // stays within int range.
    if (!value.matches("[1-9][0-9]{0,8}")) throw invalid();
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw invalid();
    }
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid or oversized protected local record");
  }
}
