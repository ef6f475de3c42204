import dse.lib.PeakTelegram;
import dse.lib.SelectTelegram;
import dse.lib.SensorException;
import dse.lib.SerialSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example caller of dse.lib: runs each job of SerialSensor on the port given
 * as the argument.
 */
public class SensorExample
{
  /**
   * A sensor that keeps the bytes it receives while processing.
   */
  static class ExampleSensor extends SerialSensor
  {
    /** Bytes received while processing */
    final List<Integer> received = new CopyOnWriteArrayList<>();

    /**
     * Keep a received byte.
     * @param value The byte received.
     */
    @Override
    protected void process(int value)
    {
      received.add(value);
    }

    /**
     * Get the sensor type.
     * @return The sensor type.
     */
    @Override
    public String getType()
    {
      return "example";
    }
  }

  /**
   * Run each job on a port.
   * @param args The port.
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    SerialSensor.printSerialPorts();
    ExampleSensor sensor = new ExampleSensor();
    // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any port is opened.
    if(!sensor.openPort(args[0], 9600))
    {
      System.out.println("Cannot open " + args[0]);
      return;
    }
    System.out.println("Serial number: " + sensor.getSerialNumber());
    // getBytes() returns a copy, so changing config has no effect on the sensor until update()
    // sends it.
    byte[] config = sensor.query().getBytes();
    // A byte wraps around, so 127 becomes -128.
    config[0]++;
    sensor.update(new SelectTelegram(config));
    System.out.println("Configuration after update: " + sensor.query());
    PeakTelegram peak = sensor.peak();
    System.out.println("Peak at " + peak.getPeakPosition() + ", light level " + peak.getLightLevelUsed()
      + ", " + peak.getDatapoints().length + " datapoints");
    sensor.sendAscii("Hello sensor");

    sensor.start();
    // Gives the reader 300 ms to collect streamed bytes before query() is tried.
    Thread.sleep(300);
    try
    {
      sensor.query();
    }
    catch (SensorException e)
    {
      System.out.println("query() while processing: " + e.getMessage());
    }
    // Stop processing before closing the port.
    sensor.stop();
    System.out.println("Received while processing: " + sensor.received);
    sensor.closePort();
  }
}
