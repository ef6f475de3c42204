package dse.lib;

import java.util.Arrays;

/**
 * The serial number of a sensor: 4 bytes.
 */
public class SerialTelegram
{
  /** Number of bytes in the telegram */
  private static final int LENGTH = 4;
  /** The serial number bytes */
  private final byte[] bytes;

  /**
   * Create a serial telegram.
   * @param bytes The 4 serial number bytes.
   * @throws IllegalArgumentException If not given 4 bytes.
   */
  public SerialTelegram(byte[] bytes)
  {
    // A null array throws NullPointerException here.
    if(bytes.length != LENGTH)
    {
      throw new IllegalArgumentException("Serial telegram needs " + LENGTH + " bytes, got " + bytes.length);
    }
    // The copy keeps later changes to the caller's array out of the telegram.
    this.bytes = bytes.clone();
  }

  /**
   * Get the serial number bytes.
   * @return A copy of the 4 bytes.
   */
  public byte[] getBytes()
  {
    // A copy, so callers cannot change the stored serial number.
    return bytes.clone();
  }

  /**
   * Show the serial number bytes.
   * @return The bytes as text.
   */
  @Override
  public String toString()
  {
    return "SerialTelegram" + Arrays.toString(bytes);
  }
}
