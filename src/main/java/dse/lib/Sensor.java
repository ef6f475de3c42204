package dse.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An abstract class to represent a sensor.
 */
public abstract class Sensor
{
  /** True while the sensor is processing, set by start() and cleared by stop() */
  protected final AtomicBoolean isProcessing = new AtomicBoolean(false);

  /**
   * Process a response byte.
   * @param value The byte received, 0 to 255.
   * @throws TelegramException
   */
  protected abstract void process(int value) throws TelegramException;

  /**
   * Get the sensor type.
   * @return The sensor type.
   */
  public abstract String getType();

  /**
   * Start updating
   */
  public abstract void start();

  /**
   * Stop updating
   */
  public abstract void stop();
}
