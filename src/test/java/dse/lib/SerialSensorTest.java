package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests of SerialSensor's jobs against the stand-in device stubs/sensor.py.
 */
class SerialSensorTest
{
  /** Spot position and light level the stand-in is started with */
  private static final int POSITION = 700, LIGHT = 300;
  /** What the stand-in prints */
  private static final Path OUT = Path.of("target/sensor.out");
  /** The stand-in */
  private static Process stub;
  /** The sensor on the stand-in's port */
  private static final TestSensor sensor = new TestSensor();

  /** The caller's part: keeps the bytes it receives */
  static class TestSensor extends SerialSensor
  {
    /** Bytes received while processing */
    final List<Integer> received = new CopyOnWriteArrayList<>();

    /** Keep a received byte. */
    @Override
    protected void process(int value)
    {
      received.add(value);
    }

    /** Get the sensor type. */
    @Override
    public String getType()
    {
      return "test";
    }
  }

  /** Start the stand-in and open its port. */
  @BeforeAll
  static void startStub() throws Exception
  {
    // The script gets the port path, the spot position and the light level, and its output goes to
    // OUT.
    stub = new ProcessBuilder("python3", "stubs/sensor.py", "target/ttyTest", "" + POSITION, "" + LIGHT)
      .redirectErrorStream(true).redirectOutput(OUT.toFile()).start();
    // Waits until the script has printed something before opening its port. It loops forever if
    // the script never prints.
    while(Files.size(OUT) == 0)
    {
      Thread.sleep(50);
    }
    assertTrue(sensor.openPort("target/ttyTest", 9600));
  }

  /** Close the port and stop the stand-in. */
  @AfterAll
  static void stopStub()
  {
    // Close the port before the process that serves it is ended.
    sensor.closePort();
    stub.destroy();
  }

  /** The serial number is the stand-in's. */
  @Test
  void serialNumber() throws Exception
  {
    assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, sensor.getSerialNumber().getBytes());
  }

  /** query() reads the configuration that update() writes. */
  @Test
  void queryAndUpdate() throws Exception
  {
    byte[] config = sensor.query().getBytes();
    // Expects byte 29 unchanged. This is the only test that updates the shared sensor.
    assertEquals(29, config[29]);
    config[29] = 99;
    sensor.update(new SelectTelegram(config));
    // The configuration read back must equal the bytes written.
    assertArrayEquals(config, sensor.query().getBytes());
  }

  /** peak() reads the frame the stand-in computed. */
  @Test
  void peak() throws Exception
  {
    PeakTelegram peak = sensor.peak();
    assertEquals(POSITION, peak.getPeakPosition());
    assertEquals(LIGHT, peak.getLightLevelUsed());
    // The datapoints read must match the frame the script printed for this peak.
    assertTrue(Files.readString(OUT).contains("peak " + POSITION + " " + LIGHT + " " + Arrays.toString(peak.getDatapoints())));
  }

  /** The stand-in receives the text sent. */
  @Test
  void sendAscii() throws Exception
  {
    sensor.sendAscii("hello sensor");
    assertTrue(Files.readString(OUT).contains("text hello sensor"));
  }

  /** Streamed bytes reach process(int) while processing, commands only after stop(). */
  @Test
  void startStop() throws Exception
  {
    sensor.start();
    // Lets 300 ms of streamed bytes reach process(int).
    Thread.sleep(300);
    assertThrows(SensorException.class, sensor::query);
    sensor.stop();
    // The position is streamed low byte first: 700 & 255 = 188 and 700 >> 8 = 2, so [188, 2] must
    // appear in order.
    assertTrue(Collections.indexOfSubList(sensor.received, List.of(POSITION & 255, POSITION >> 8)) >= 0);
    // After stop(), commands work again.
    assertNotNull(sensor.query());
  }

  /** Opening the port again at another baud rate closes the port opened before. */
  @Test
  void openPortAgain()
  {
    SerialPort before = sensor.getComPort();
    assertTrue(sensor.openPort("target/ttyTest", 19200));
    assertFalse(before.isOpen());
    // Restores 9600, because the tests after this one share the same sensor.
    assertTrue(sensor.openPort("target/ttyTest", 9600));
  }

  /** The first port is null exactly when there is none. */
  @Test
  void portListing()
  {
    // Either both conditions hold or neither does.
    assertEquals(SerialSensor.getSerialPorts().isEmpty(), SerialSensor.getFirstSerialPort() == null);
  }

  /** Without a port, peak() and sendAscii() refuse and openPort() on a missing path fails. */
  @Test
  void refusalsWithoutPort()
  {
    TestSensor unopened = new TestSensor();
    assertThrows(SensorException.class, unopened::peak);
    assertThrows(SensorException.class, () -> unopened.sendAscii("x"));
    // A missing path gives false rather than an exception.
    assertFalse(unopened.openPort("target/no-such-port", 9600));
  }
}
