package dse.lib;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the port of a serial sensor and hands each byte received to the
 * sensor's process(int).
 */
public class SerialReader implements Runnable
{
  private static final Logger log = LoggerFactory.getLogger(SerialReader.class);
  /** The sensor read from */
  private final SerialSensor sensor;
  /** True while reading */
  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Create a reader for a sensor.
   * @param sensor The sensor whose port is read.
   */
  public SerialReader(SerialSensor sensor)
  {
    this.sensor = sensor;
  }

  /**
   * Arm the reader, so that run() reads.
   */
  public void start()
  {
    running.set(true);
  }

  /**
   * Disarm the reader; run() returns within the read timeout.
   */
  public void stop()
  {
    running.set(false);
  }

  /**
   * Read the port while armed.
   */
  @Override
  public void run()
  {
    SerialPort comPort = sensor.getComPort();
    // Semi-blocking with a 100 ms timeout: readBytes returns within 100 ms even when no data
    // comes, so the loop rechecks running and stop() takes effect.
    comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
    byte[] readBuffer = new byte[64];

    // If start() was not called first, run() returns at once.
    while(running.get())
    {
      int count = comPort.readBytes(readBuffer, readBuffer.length);
      // On a timeout count is 0, and a negative count also skips the loop.
      for(int i = 0; i < count; i++)
      {
        try
        {
          // Maps a signed byte to 0 to 255, for example -1 becomes 255.
          sensor.process(Byte.toUnsignedInt(readBuffer[i]));
        }
        catch (TelegramException e)
        {
          // A byte that fails is logged and skipped, and reading goes on.
          log.error(e.getMessage());
        }
      }
    }
  }
}
