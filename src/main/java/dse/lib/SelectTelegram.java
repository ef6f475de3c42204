package dse.lib;

import java.util.Arrays;

/**
 * The configuration of a sensor: 30 bytes.
 */
public class SelectTelegram
{
  /** Number of bytes in the telegram */
  private static final int LENGTH = 30;
  /** The configuration bytes */
  private final byte[] bytes;

  /**
   * Create a select telegram.
   * @param bytes The 30 configuration bytes.
   * @throws IllegalArgumentException If not given 30 bytes.
   */
  public SelectTelegram(byte[] bytes)
  {
    // A null array throws NullPointerException here.
    if(bytes.length != LENGTH)
    {
      throw new IllegalArgumentException("Select telegram needs " + LENGTH + " bytes, got " + bytes.length);
    }
    // The copy keeps later changes to the caller's array out of the telegram.
    this.bytes = bytes.clone();
  }

  /**
   * Get the configuration bytes.
   * @return A copy of the 30 bytes.
   */
  public byte[] getBytes()
  {
    // A copy, so callers can edit the result and build a new telegram from it.
    return bytes.clone();
  }

  /**
   * Show the configuration bytes.
   * @return The bytes as text.
   */
  @Override
  public String toString()
  {
    return "SelectTelegram" + Arrays.toString(bytes);
  }
}
