package dse.lib;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class to represent a serial sensor. Supports serial communication.
 * 
 * @see Sensor
 */
public abstract class SerialSensor extends Sensor
{
  /**
   * The one-shot commands below share comPort with the reader thread, so isProcessing keeps them
   * from running while it reads.
   */
  private static final Logger log = LoggerFactory.getLogger(SerialSensor.class);
  /** Sensor Interrogate command */
  private static final byte[] SENSOR_INTERROGATE_CMD =
    {0x17, 0x67, (byte)0xCC, 0x12};
  /** Sensor end (or stop) command */
  private static final byte[] SENSOR_END_CMD = {77};
  /** Sensor Program command */
  private static final byte[] SENSOR_PROGRAM_CMD =
    {0x17, 0x67, (byte)0xCC, 0x12, 7};
  /** Sensor Peak command */
  private static final byte[] SENSOR_PEAK_CMD =
    {0x17, 0x67, (byte)0xCC, 0x12, 69, -87};
  /** Sensor serial number command */
  private static final byte[] SENSOR_SERIAL_CMD = {0x37, 0x42, 0x4D};
  /** Sensor serial number end (or stop) command */
  private static final byte[] SENSOR_SERIAL_CMD_END = {0x58};
  /** Sensor peak headers */
  private static final List<Integer> peakHeaders = Arrays.asList(25, 45, 100, 110);
  /** Serial port */
  protected SerialPort comPort;
  /** Serial reading thread */
  private Thread readerThread;
  private SerialReader serialReader;

  /**
   * Get the underlying SerialPort.
   * @return SerialPort
   */
  public SerialPort getComPort()
  {
    return comPort;
  }

  /**
   * Process a response byte.
   * @param value
   * @throws TelegramException
   */
  @Override
  protected abstract void process(int value) throws TelegramException;

  /**
   * Get the sensor type.
   * @return The sensor type.
   */
  @Override
  public abstract String getType();

  /**
   * Prints the available serial ports to console.
   */
  public static void printSerialPorts()
  {
    SerialPort[] serialPorts;
    serialPorts = SerialPort.getCommPorts();

    for(SerialPort port : serialPorts)
    {
      System.out.println("Serial port: " + port.getSystemPortName() + " (" +
        port.getDescriptivePortName() + ")");
    }
  }

  /**
   * Get the first available serial port identifier.
   * @return The system port name of the first port, or null if there is none.
   */
  public static String getFirstSerialPort()
  {
    SerialPort[] serialPorts = SerialPort.getCommPorts();
    for(SerialPort port : serialPorts)
    {
      // Returns on the first pass, so only the first port is used; an empty port list falls
      // through to null.
      return port.getSystemPortName();
    }
    return null;
  }

  /**
   * Get all available serial ports.
   * @return The system port paths of all available ports.
   */
  public static List<String> getSerialPorts()
  {
    SerialPort[] serialPorts = SerialPort.getCommPorts();
    List<String> serialPortNames = new ArrayList<String>(serialPorts.length);
    for(SerialPort port : serialPorts)
    {
      // Collects system port paths, whereas getFirstSerialPort returns the system port name.
      serialPortNames.add(port.getSystemPortPath());
    }
    return serialPortNames;
  }

  /**
   * Opens a port, and sets the baud rate.
   * @param portName Port used to communicate with the sensor.
   * @param baudRate The baud rate.
   * @return True, if the port has been opened.
   */
  public boolean openPort(String portName, int baudRate)
  {
    // already open on the same port with the same baud rate
    if(comPort != null && comPort.isOpen() && comPort.getSystemPortName().equals(portName)
      && comPort.getBaudRate() == baudRate)
    {
      log.warn("openPort() - skipping as port name and baud rate is the same");
      return true;
    }

    try {
      // close the port opened before, and get the port
      closePort();
      // A new SerialPort object is made on each call; its parameters are set before openPort so
      // they apply when the port opens.
      comPort = SerialPort.getCommPort(portName);

      // set parameters
      comPort.setBaudRate(baudRate);
      comPort.setNumStopBits(SerialPort.ONE_POINT_FIVE_STOP_BITS);
      return comPort.openPort();
    }
    catch (SerialPortInvalidPortException e) {}
    // Reached only when the port name is rejected as invalid.
    return false;
  }
  
  /**
   * Closes the port.
   */
  public void closePort()
  {
    // close the port only if it's already open
    if(comPort != null && comPort.isOpen())
    {
      // The listener is removed before closing; comPort itself is kept, so later isOpen() checks
      // still work.
      comPort.removeDataListener();
      comPort.closePort();
    }
  }
  
  /**
   * Start updating
   */
  @Override
  public void start()
  {
    if(comPort != null && comPort.isOpen())
    {
      // run the serial reader in a separate thread.
      serialReader = new SerialReader(this);
      serialReader.start();
      readerThread = new Thread(serialReader);
      readerThread.start();
      
      // Set only after the reader thread starts; while it is true, the one-shot commands throw
      // SensorException.
      isProcessing.set(true);
    }
  }
  
  /**
   * Stop updating
   */
  @Override
  public void stop()
  {
    // check whether port is open
    if(comPort != null && comPort.isOpen())
    {
      // disconnect from device
      serialReader.stop();
      
      // wait for the thread to be finished
      try
      {
        readerThread.join();
      }
      catch (InterruptedException e)
      {
        System.err.println(e.getMessage());
      }
      finally
      {
        // Cleared in finally, so the one-shot commands become usable again even if the join is
        // interrupted.
        isProcessing.set(false);
      }
    }
  }
  
  /**
   * Get the serial number from the sensor. Only available when the sensor is
   * not processing, otherwise it throws a SensorException.
   * @return A SerialTelegram object if successful, otherwise null.
   * @throws SensorException
   */
  public SerialTelegram getSerialNumber() throws SensorException
  {
    if(isProcessing.get())
    {
      throw new SensorException("Not allowed while sensor is processing.");
    }
    
    // Requires a port opened by openPort; comPort is used here without a null check.
    SerialTelegram telegram = null;
    byte[] readBuffer = new byte[5];
    
    try
    {
      // set parameters
      comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
      comPort.flushIOBuffers();

      // direct
      comPort.writeBytes(SENSOR_SERIAL_CMD, SENSOR_SERIAL_CMD.length);
      // The flush after this pause discards anything sent in reply to the serial command, so only
      // the reply to the end command is read.
      Thread.sleep(250);

      // end
      comPort.flushIOBuffers();
      comPort.writeBytes(SENSOR_SERIAL_CMD_END, SENSOR_SERIAL_CMD_END.length);
      comPort.readBytes(readBuffer, readBuffer.length);
      
      // Expected reply is 5 bytes: an 'o' acknowledgement, then 4 telegram bytes. A short read
      // leaves zeros, so no reply yields null.
      if(readBuffer[0] == 'o')
      {
        telegram = new SerialTelegram(Arrays.copyOfRange(readBuffer, 1, readBuffer.length));
      }
    }
    catch (IllegalArgumentException | InterruptedException e)
    {
      log.error(e.getMessage());
    }
    
    log.info("getSerialNumber() returning {}", telegram);
    return telegram;
  }
  
  /**
   * Get a select telegram from the sensor. Only available when the sensor is
   * not processing, otherwise it throws a SensorException.
   * @return A SelectTelegram object if successful, otherwise null.
   * @throws SensorException
   */
  public SelectTelegram query() throws SensorException
  {
    if(isProcessing.get())
    {
      throw new SensorException("Not allowed while sensor is processing.");
    }
    
    SelectTelegram telegram = null;
    // Reply layout is 30 telegram bytes, then one acknowledgement byte; unlike getSerialNumber,
    // the 'o' comes last.
    byte[] readBuffer = new byte[30];
    byte[] checkBuffer = new byte[1];
    
    try
    {
      // set parameters
      comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
      comPort.flushIOBuffers();
  
      // direct
      comPort.writeBytes(SENSOR_INTERROGATE_CMD, SENSOR_INTERROGATE_CMD.length);
      Thread.sleep(250);
  
      // end
      comPort.flushIOBuffers();
      comPort.writeBytes(SENSOR_END_CMD, SENSOR_END_CMD.length);
      comPort.readBytes(readBuffer, readBuffer.length);
      comPort.readBytes(checkBuffer, checkBuffer.length);
      Thread.sleep(100);
      log.debug("query() - check buffer: {}", checkBuffer);
      // A timed-out read leaves the check byte at 0, which gives null.
      if(checkBuffer[0] == 'o')
      {
        telegram = new SelectTelegram(readBuffer);
      }
    }
    catch (InterruptedException | IllegalArgumentException e)
    {
      log.error(e.getMessage());
    }
    
    log.info("query() returning {}", telegram);
    return telegram;
  }

  /**
   * Update the configuration of the sensor. Only available when the sensor is
   * not processing, otherwise it throws a SensorException.
   * @param telegram The SelectTelegram to send.
   * @throws SensorException
   */
  public void update(SelectTelegram telegram) throws SensorException
  {
    log.info("update() called with {}", telegram);
    
    if(isProcessing.get())
    {
      throw new SensorException("Not allowed while sensor is processing.");
    }

    // telegram must not be null. No acknowledgement is read; the method returns once the writes
    // and pauses are done.
    byte[] writeBuffer = telegram.getBytes();

    try
    {
      // set parameters
      comPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 100);

      comPort.flushIOBuffers();
      Thread.sleep(15);
      comPort.writeBytes(SENSOR_PROGRAM_CMD, SENSOR_PROGRAM_CMD.length);
      Thread.sleep(15);
      comPort.flushIOBuffers();
      comPort.writeBytes(writeBuffer, writeBuffer.length);
      Thread.sleep(100);
    }
    catch (InterruptedException e)
    {
      log.error(e.getMessage());
    }
  }

  /**
   * Get the peak information. Only available when the sensor is not processing,
   * otherwise it throws a SensorException.
   * @return A PeakTelegram object if successful, otherwise null.
   * @throws SensorException
   */
  public PeakTelegram peak() throws SensorException
  {
    if(comPort == null) throw new SensorException("Comport not available.");
    
    if(isProcessing.get())
    {
      throw new SensorException("Not allowed while sensor is processing");
    }
    
    AtomicBoolean running = new AtomicBoolean(true);

    int step = 0;
    int value = 0;
    int maxLsb = 0;
    int maxMsb = 0;
    int lightLsb = 0;
    int lightMsb = 0;
    int currentHeader = 0;
    int previousHeader = 0;

    int counter = 0;
    int datapointCounter = 0;
    int[] datapoint = new int[100];

    PeakTelegram telegram = null;

    log.info("peak() - read top 100 values from CCD");

    // direct
    comPort.flushIOBuffers();
    comPort.writeBytes(SENSOR_PEAK_CMD, SENSOR_PEAK_CMD.length);
      
    byte[] tempBuffer = new byte[1];
    // Semi-blocking: each read returns as soon as one byte arrives, or after 100 ms with none.
    comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 100);

    // counter counts every pass, timed-out reads included, so the loop ends after about 1000
    // passes (roughly 100 s of 100 ms timeouts at most) and returns null if the frame is
    // incomplete.
    while(running.get())
    {
      // make sure we're not stuck
      if(counter++ > 1000)
      {
        running.set(false);
      }

      if(comPort.readBytes(tempBuffer, tempBuffer.length) < tempBuffer.length)
      {
        continue;
      }

      // Java bytes are signed; the unsigned form keeps values 128..255 positive for the header
      // check and the 16-bit sums.
      value = Byte.toUnsignedInt(tempBuffer[0]);

      switch(step)
      {
        case 0 :
        case 1 :
        case 2 :
        case 3 :
          // advance on each known header that differs from the previous one
          currentHeader = value;
          // Only a header equal to the last accepted one fails to advance; any other listed header
          // advances, so 25, 45, 25, 45 also passes.
          if(peakHeaders.contains(currentHeader) && currentHeader != previousHeader)
          {
            previousHeader = currentHeader;
            step++;
          }
          break;
        case 4 :
          maxLsb = value;
          step++;
          break;
        case 5 :
          maxMsb = value;
          step++;
          log.debug("MaxPixelNr LSB: {}, MaxPixelNr MSB: {}", maxLsb, maxMsb);
          break;
        case 6 :
          lightLsb = value;
          step++;
          break;
        case 7 :
          lightMsb = value;
          step++;
          log.debug("LightLevelUsed LSB: {}, LightLevelUsed MSB: {}", lightLsb, lightMsb);
          break;
        case 8 :
          // Advances while storing index 99, so exactly 100 values (indices 0..99) fill datapoint.
          if(datapointCounter >= 99) step++;
          datapoint[datapointCounter++] = value;
          break;
        case 9 :
          // Step 9 is reached only after one more byte is read, and that byte is dropped. The
          // value is 16-bit little-endian: LSB 44 and MSB 1 give 44 + 256 = 300.
          int peakPosition = maxLsb + (maxMsb * 256);
          int lightLevelUsed = lightLsb + (lightMsb * 256);
          telegram = new PeakTelegram(peakPosition, lightLevelUsed, datapoint);
          
          running.set(false);
          break;
        default :
          running.set(false);
          break;
      }
    }

    comPort.flushIOBuffers();
    // The peak command is written again after reading, whether or not a telegram was built.
    comPort.writeBytes(SENSOR_PEAK_CMD, SENSOR_PEAK_CMD.length);
    
    return telegram;
  }

  /**
   * Send ASCII data to the sensor.
   * @param text The string to send.
   * @throws SensorException
   */
  public void sendAscii(String text) throws SensorException
  {
    if(comPort == null) throw new SensorException("Comport not available.");
    
    log.info("sendAscii() called with: {}", text);

    if(isProcessing.get())
    {
      throw new SensorException("Not allowed while sensor is processing.");
    }

    // Encoded with the platform default charset; a 500 ms pause follows the write before the
    // method returns.
    byte[] writeBuffer = text.getBytes();

    try
    {
      // set parameters
      comPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 100);

      comPort.flushIOBuffers();
      Thread.sleep(15);
      comPort.writeBytes(writeBuffer, writeBuffer.length);
      Thread.sleep(500);
    }
    catch (InterruptedException e)
    {
      log.error(e.getMessage());
    }
  }
}
