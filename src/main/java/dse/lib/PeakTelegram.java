package dse.lib;

/**
 * The peak read from the sensor's CCD: its position, the light level used and
 * the datapoints around it.
 */
public class PeakTelegram
{
  /** Index of the brightest pixel */
  private final int peakPosition;
  /** Light level used */
  private final int lightLevelUsed;
  /** Pixel values around the peak */
  private final int[] datapoints;

  /**
   * Create a peak telegram.
   * @param peakPosition Index of the brightest pixel.
   * @param lightLevelUsed Light level used.
   * @param datapoints Pixel values around the peak.
   */
  public PeakTelegram(int peakPosition, int lightLevelUsed, int[] datapoints)
  {
    this.peakPosition = peakPosition;
    this.lightLevelUsed = lightLevelUsed;
    // The array is kept as given, not copied, so the caller and this telegram share it.
    this.datapoints = datapoints;
  }

  /**
   * Get the peak position.
   * @return Index of the brightest pixel.
   */
  public int getPeakPosition()
  {
    return peakPosition;
  }

  /**
   * Get the light level used.
   * @return The light level used.
   */
  public int getLightLevelUsed()
  {
    return lightLevelUsed;
  }

  /**
   * Get the datapoints.
   * @return Pixel values around the peak.
   */
  public int[] getDatapoints()
  {
    // Returns the same array, so any change made by a caller shows in this telegram.
    return datapoints;
  }
}
