package com.google.tagmanager.protobuf;

/**
 * Utilities for UTF-8 validation of byte arrays.
 */
final class Utf8 {
  /**
   * Packs a truncated one-byte character as resume state. Values above 0xF4 (-12) can never start
   * a valid character, so they give -1. Any other value is negative and at most -12, so it cannot
   * be confused with 0 (done) or -1 (invalid).
   */
  private static int incompleteStateFor(int byte1) {
    // A lone lead byte must not be greater than 0xF4, which is -12.
    return byte1 > -12 ? -1 : byte1;
  }

  private static int incompleteStateFor(int byte1, int byte2) {
    // The lead byte must not be greater than 0xF4 and byte2 must be a continuation byte.
    if (byte1 > -12 || byte2 > -65) {
      return -1;
    }
    // byte1 stays the low byte. Both values are sign-extended negatives, so ~(state >> 8) gives
    // byte2 back, while a lone packed byte1 gives 0 there, which marks byte2 as absent.
    return byte1 ^ (byte2 << 8);
  }

  private static int incompleteStateFor(int byte1, int byte2, int byte3) {
    // The lead byte must not be greater than 0xF4, the others must be continuation bytes.
    if (byte1 > -12 || byte2 > -65 || byte3 > -65) {
      return -1;
    }
    // Likewise (byte) (state >> 16) gives byte3 back, and is 0 when only two bytes were packed.
    return byte1 ^ (byte2 << 8) ^ (byte3 << 16);
  }

  /**
   * Validates that a segment of a byte array is a valid UTF-8 string.  Can be invoked
   * over multiple passes if {@code state == 0} on return.  Note that invoking this method over
   * multiple iterations presupposes that the values were valid UTF-8 on the last iteration.
   *
   * @param state the state, as returned from previous iterations. {@code state == 0} should
   *   be passed in to begin.
   * @param bytes the array.
   * @param index the location to start checking in {@code bytes}.
   * @param limit the index, exclusive, to end checking in {@code bytes}.
   * @return state to pass into the method in the next iteration.
   */
  public static int partialIsValidUtf8(int state, byte[] bytes, int index, int limit) {
    // state must be 0 or a value this class returned other than -1. A -1 result is final and must
    // not be passed back in.
    if (state != 0) {
      // The previous pass had some extra bytes left over that were not checked.
      if (index >= limit) {
        // The partial is good but has nothing more to check.
        return state;
      }
      // The low byte of a packed state is always the lead byte.
      int byte1 = (byte) state;
      // The lead byte tells how long the pending character is.
      if (byte1 < -0x20) {
        // Two-byte character
        // Checks for the illegal over-long lead bytes 0xC0 and 0xC1.
        if (byte1 < -0x3E) {
          // This also rejects a stray continuation byte 0x80-0xBF standing as a lead, since all of
          // them are below 0xC2 (-0x3E).
          return -1;
        }
        // Check the trailing byte.
        if (bytes[index++] > -65) {
          return -1;
        }
      } else if (byte1 < -0x10) {
        // Three-byte character
        byte byte2 = (byte) ~(state >> 8);
        // 0 means byte2 was not saved, so it is the first byte of this pass. The entry check
        // already ensured index < limit.
        if (byte2 == 0) {
          byte2 = bytes[index++];
          if (index >= limit) {
            // The partial is good but has nothing more to check.
            return incompleteStateFor(byte1, byte2);
          }
        }
        // Simultaneously checks for over-longs and surrogates.
        if (byte2 > -65 ||
            (byte1 == -0x20 && byte2 < -0x60) ||
            (byte1 == -0x13 && byte2 >= -0x60)) {
          return -1;
        }

        // Check the final byte if there was one.
        if (bytes[index++] > -65) {
          return -1;
        }
      } else {
        // Four-byte character
        byte byte2 = (byte) ~(state >> 8);
        byte byte3 = 0;
        if (byte2 == 0) {
          byte2 = bytes[index++];
          // If there was only 1 byte this pass and we need a second, then we're done.
          if (index >= limit) {
            // The partial is good but has nothing more to check.
            return incompleteStateFor(byte1, byte2);
          }
        } else {
          // A saved byte2 means byte3 may also be saved; 0 here means it was not.
          byte3 = (byte) (state >> 16);
        }

        if (byte3 == 0) {
          byte3 = bytes[index++];
          // If there were only 2 bytes this pass and we need a third, then we're done.
          if (index >= limit) {
            // The partial is good but has nothing more to check.
            return incompleteStateFor(byte1, byte2, byte3);
          }
        }
        // Simultaneously checks for over-longs, and surrogates.
        if (byte2 > -65 ||
            (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0 ||
            byte3 > -65) {
          return -1;
        }
        // Check the final byte if there was one.
        if (bytes[index++] > -65) {
          return -1;
        }
      }
    }

    // The pending character is now complete, so the rest is checked as a fresh stream. index may
    // equal limit here, which b reports as 0.
    return partialIsValidUtf8(bytes, index, limit);
  }

  /**
   * Check whether an array of bytes represents a valid UTF-8 string.  If the string was broken
   * across multiple buffers, you must use
   * {@link #partialIsValidUtf8(int, byte[], int, int)} and should check for it's return value
   * to determine whether a given substring is valid UTF-8.
   *
   * @param bytes the array.
   * @return true if the sequence of bytes is a valid UTF-8 stream.
   */
  public static boolean isValidUtf8(byte[] bytes) {
    return isValidUtf8(bytes, 0, bytes.length);
  }

  /**
   * Check whether a sub-string of an array represents a valid UTF-8 string.  If the string was
   * broken across multiple buffers, you must use
   * {@link #partialIsValidUtf8(int, byte[], int, int)} and should check for it's return value
   * to determine whether a given substring is valid UTF-8.
   *
   * @param bytes the array.
   * @param index the location to start checking in {@code bytes}.
   * @param limit the index, exclusive, to end checking in {@code bytes}.
   * @return true if the sequence of bytes is a valid UTF-8 stream.
   */
  public static boolean isValidUtf8(byte[] bytes, int index, int limit) {
    // Any non-zero result counts as invalid, including a partial character left at the end.
    return partialIsValidUtf8(bytes, index, limit) == 0;
  }

  /**
   * Validates that a segment of a byte array is a valid UTF-8 string.
   *
   * @param bytes the array.
   * @param index the location to start checking in {@code bytes}.
   * @param limit the index, exclusive, to end checking in {@code bytes}.
   * @return {@code 0} if the segment is completely valid, or {@code -1} if there is certainly a
   *   problem, or {@code state} if it is not known whether it is valid or invalid.
   */
  public static int partialIsValidUtf8(byte[] bytes, int index, int limit) {
    // This simple loop stops when we encounter a byte >= 0x80 (i.e. non-ASCII).
    while (index < limit && bytes[index] >= 0) {
      // Bytes 0x00-0x7F are non-negative as Java bytes and need no decoding.
      index++;
    }

    return index >= limit ? 0 : partialIsValidUtf8NonAscii(bytes, index, limit);
  }

  /**
   * Returns 0, -1 or a packed partial state. The signed lead byte picks the length: below -0x20
   * (0xE0) two bytes, below -0x10 (0xF0) three, otherwise four.
   */
  private static int partialIsValidUtf8NonAscii(byte[] bytes, int index, int limit) {
    while (index < limit) {
      // Check for non-ASCII
      int byte1 = bytes[index++];
      if (byte1 >= 0) {
        continue;
      } else if (byte1 < -0x20) {
        // Simultaneously checks for illegal up-front 2-byte (0xC0 - 0xC1) and the trailing byte.
        if (index >= limit) {
          // Only the lead is pending. Its 0xC0/0xC1 check happens in the next pass, before the
          // trailing byte is read.
          return byte1;
        } else if (byte1 < -0x3E
            || bytes[index++] > -65) {
          return -1;
        }
      } else if (byte1 < -0x10) {
        // Fewer than two bytes follow the lead, so the character is cut off and
        // incompleteStateFor packs what is there.
        if (index >= limit - 1) {
          return incompleteStateFor(bytes, index, limit);
        }
        int byte2 = bytes[index++];
        // Simultaneously checks for over-longs (byte1 == 0xE0 and byte2 < 0xA0) and surrogates
        // (byte1 == 0xED and byte2 >= 0xA0).
        if (byte2 > -65
            || (byte1 == -0x20 && byte2 < -0x60)
            || (byte1 == -0x13 && byte2 >= -0x60)
            // Third byte
            || bytes[index++] > -65) {
          return -1;
        }
      } else {
        // Simultaneously check for illegal code points greater than U+10FFFF and over-longs.
        if (index >= limit - 2) {
          // Fewer than three bytes follow the lead; incompleteStateFor packs the partial character.
          return incompleteStateFor(bytes, index, limit);
        }
        int byte2 = bytes[index++];
        // For lead 0xF0 the shifted nibble is 0, so byte2 + 0x70 must be 0..47, i.e. byte2 in
        // 0x90..0xBF; 0x80-0x8F are over-long and give non-zero after >> 30. For 0xF4 the nibble
        // adds 0x40000000, so only byte2 up to 0x8F passes, capping at U+10FFFF. Leads 0xF5 and
        // above always fail.
        if (byte2 > -65
            || (((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0
            // Third byte
            || bytes[index++] > -65
            // Fourth byte
            || bytes[index++] > -65) {
          return -1;
        }
      }
    }

    return 0;
  }

  /**
   * Check for truncated characters at the end of the buffer.
   *
   * @param bytes the array of bytes.
   * @param index the location to start checking in {@code bytes}.
   * @param limit the index, exclusive, to end checking in {@code bytes}.
   * @return {@code -1} if it will never be valid else a non-zero integer indicating the
   *   current state.
   */
  private static int incompleteStateFor(byte[] bytes, int index, int limit) {
    // index has already passed the lead byte, so limit - index counts the continuation bytes
    // present: 0 to 2 when called from c.
    int byte1 = bytes[index - 1];
    // Check for bytes truncated during the first character.
    switch (limit - index) {
      case 0:
        return incompleteStateFor(byte1);
      case 1:
        return incompleteStateFor(byte1, bytes[index]);
      case 2:
        return incompleteStateFor(byte1, bytes[index], bytes[index + 1]);
      default:
        // c only calls this with at most two bytes after the lead.
        throw new AssertionError();
    }
  }
}
