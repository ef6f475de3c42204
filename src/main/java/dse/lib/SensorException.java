package dse.lib;

/**
 * Thrown when the sensor cannot carry out a request.
 */
public class SensorException extends Exception
{
  /**
   * Create a sensor exception.
   * @param message The reason.
   */
  public SensorException(String message)
  {
    // The message is what callers print or log.
    super(message);
  }
}
