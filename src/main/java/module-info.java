/**
 * Exports dse.lib, and any module reading it also reads jSerialComm, whose SerialPort appears in
 * its public methods.
 */
module dse.lib {
  requires transitive com.fazecast.jSerialComm;
  requires org.slf4j;
  exports dse.lib;
}
