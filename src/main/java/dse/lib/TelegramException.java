package dse.lib;

/**
 * Thrown when a received byte cannot be used in a telegram.
 */
public class TelegramException extends Exception
{
  /**
   * Create a telegram exception.
   * @param message The reason.
   */
  public TelegramException(String message)
  {
    // Thrown from process(int). SerialReader logs the message and keeps reading.
    super(message);
  }
}
