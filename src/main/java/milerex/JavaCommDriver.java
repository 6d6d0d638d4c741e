/*
 * Connects the loader to a serial port through the javax.comm API. open scans the system's port
 * identifiers for a serial port with the given name, opens it at 8N1, wraps its streams in buffers
 * and registers this object as the port's event listener. Incoming bytes arrive through
 * serialEvent, which hands each one to every ConnectionListener. Outgoing data goes either
 * straight to the raw stream (write) or into the buffered stream until flush. The connected flag
 * and serialPort are shared by open, close and the event handler, and setBaudRate changes the rate
 * by closing the port and opening it again.
 */
package milerex;

import com.sun.comm.Win32Driver;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * javax.comm serial port. Each received byte is handed as a char to every ConnectionListener in listeners.
 */
public final class JavaCommDriver extends SerialDriver implements SerialPortEventListener {

    /**
     * The identifier matched by the last successful scan in open.
     */
    private CommPortIdentifier currentPort;
    /**
     * Stays null until open finds a matching port, and is set back to null when close finishes.
     */
    private SerialPort serialPort;

    /**
     * Both open and listPorts reassign this field, so each scan starts from a fresh enumeration.
     */
    private Enumeration portIds;

    public JavaCommDriver()
    {
        try
        {
            // The security manager is cleared before the Win32 driver class is instantiated and
            // initialized. Any failure in either step is only logged, so the object is still
            // built.
            System.setSecurityManager(null);
            Win32Driver.class.newInstance().initialize();
       }
        catch(Exception e)
        {
            Global.logger.logException(e,"Init CommDriver failed!");
        }
    }

    @Override
    public final void open(String portname, int baudrate)
    {
        Global.logger.showInfo("Trying to open port: " + portname);

        this.portName = portname;
        portIds = CommPortIdentifier.getPortIdentifiers();
        try
        {
        while (portIds.hasMoreElements())
        {
            currentPort = (CommPortIdentifier)portIds.nextElement();
            // Only a port of serial type whose name equals the requested name is opened; other
            // ports are skipped.
            if (currentPort.getPortType() == CommPortIdentifier.PORT_SERIAL && currentPort.getName().equals(portName))
            {
                // The port is opened under a fixed owner name, waiting up to 2000 ms if another
                // owner holds it.
                serialPort = (SerialPort)currentPort.open("RP6Loader", 2000);
                outputStream = serialPort.getOutputStream();
                bufferedOutput = new BufferedOutputStream(outputStream);
                inputStream = serialPort.getInputStream();
                bufferedInput = new BufferedInputStream(inputStream);

                serialPort.addEventListener(this);    // assigns the serial port output to serialEvent in this case
                serialPort.notifyOnDataAvailable(true);
                serialPort.notifyOnFramingError(true);
                serialPort.notifyOnOverrunError(true);
                serialPort.notifyOnParityError(true);

                // Fixed framing: the requested rate with 8 data bits, 1 stop bit and no parity,
                // which the log line below shows as "-8n1".
                serialPort.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                serialPort.setOutputBufferSize(128); // mini buffers only, because we use our own buffers
                serialPort.setInputBufferSize(128);

                Global.logger.showMessage(currentPort.getName() + " open @" + baudrate + "-8n1",Color.green);

                // connected is set before listeners hear onPortOpened and before setReset, which
                // only acts while isOpen() holds.
                connected = true;

                 // Every listener hears onPortOpened on each successful open.
                 for(ConnectionListener k : (Vector<ConnectionListener>)listeners)
                {
                    k.onPortOpened();
                }

                // Drives RTS to the reset level. See setReset for the inversion.
                this.setReset(false);  // set reset
                }      
            }
            // A serialPort still null after the scan means no identifier matched, and the user
            // gets an error dialog.
            if(serialPort == null)
            {
                Global.logger.showMessage("Comport Open failed!",Color.RED);
                Global.showErrorDialog(Global.messages.getString("error.couldNotOpenPort"), Global.messages.getString("error.msgTitle"), 8);
            }

        }catch (Exception e)
        {
            // A port opened before the failure is closed again, so it is not left held.
            if(serialPort != null && !connected)
            {
                serialPort.close();
                serialPort = null;
            }
            Global.showErrorDialog(Global.messages.getString("error.couldNotOpenPort2"), Global.messages.getString("error.msgTitle"), 9);
             Global.logger.logException(e,"Comport Open failed!");
        }
    }

    @Override
    public final void setReset(boolean state)
    {
        // With Global.invertReset set, the level written to RTS is the opposite of state; for
        // example, setReset(false) then drives RTS true.
        if(isOpen()) serialPort.setRTS(Global.invertReset ? !state : state);
    }

    @Override
    public final boolean isReady()
    {
        // Reports the DTR state as the port returns it; false while the port is not open.
        if(isOpen()) return serialPort.isDTR();
        return false;
    }

   @Override
   public final void setBaudRate(int baudrate)
    {
        if(isOpen())
        {
        try
        {
            // If the requested rate is already active, nothing is reopened.
            int actBaudrate = serialPort.getBaudRate();
            if(actBaudrate == baudrate)
            {
            Global.logger.showInfo("Baudrate is set to: " + actBaudrate);
            return;
            }
            else
            {
                // Otherwise the port is closed and opened again through open.
                Global.logger.showInfo("Close Port:"+portName);
                 serialPort.close();
                Global.logger.showInfo("END - reopen:"+portName);
                // open reassigns serialPort and the buffered streams, so the message below names
                // the newly opened port.
                open(portName,baudrate);
                Global.logger.showInfo("END");
                Global.logger.showMessage("Change baudrate of " + serialPort.getName() + " from " + actBaudrate + " to " + baudrate + " OK!", Color.green);
            }
        }
        catch (Exception e)
        {
            Global.logger.logException(e,"Comport change Baudrate failed!");

        }
        }
    }

    @Override
    public final synchronized void write(String line) {

        if(isOpen())
        {
		try
		{
			if (outputStream == null || line == null) return;
			// Bytes go straight to the unbuffered stream in the platform's default charset,
			// bypassing bufferedOutput and any bytes still pending there.
			outputStream.write(line.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// A failed write closes the whole connection.
			this.close();
		}
        }
    }

    @Override
    public final synchronized void writeByte(int data)
    {
        if(isOpen())
        {
        try
        {
            // Bytes collect in bufferedOutput until flush() flushes them.
            if (bufferedOutput == null) return;
            bufferedOutput.write(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.close();
        }
        }
    }

    @Override
    public final synchronized void flush()
    {
        if(isOpen())
        {
        try
        {
            if (bufferedOutput == null) return;
            // Sends everything that writeByte has queued in bufferedOutput.
            bufferedOutput.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        }
    }

    @Override
    public final void close()
    {
        Global.logger.showMessage("Comport: Try to close...", Color.yellow);
        if(serialPort != null)
        {
        try
        {
            if(isOpen())
            {
            // Flushing comes first, so queued bytes are sent before the streams are closed.
            this.flush();
            // Clearing connected ends the read loop in serialEvent before the streams it reads
            // from are closed.
            connected = false;
            bufferedOutput.close();
            bufferedInput.close();
            serialPort.removeEventListener();
            serialPort.close();

            for(ConnectionListener k : (Vector<ConnectionListener>)listeners)
            {
                // Listeners hear onPortClosed only after the port has been closed.
                k.onPortClosed();
            }

            // Reset only after the listeners are notified, so a later open starts from a null
            // port.
            serialPort = null;
            Global.logger.showMessage("Comport: Closed!", Color.green);
            }
        }
        catch (Exception e)
        {
            Global.logger.logException(e,"Comport: Closing failed!");
        }
        }
    }

    /**
     * Synchronized on the same lock as write, writeByte and flush, so incoming data is never
     * dispatched in the middle of one of those calls.
     */
    public final synchronized void serialEvent(SerialPortEvent e) {
        int newData = 0;

        switch (e.getEventType())
        {
            case SerialPortEvent.DATA_AVAILABLE:
                // Reads until no byte is pending (or the buffered stream reports -1) or the port
                // this event came from is closed, and dispatches each byte to all sinks. A read
                // with nothing pending would wait for more while holding this object's lock.
                while (newData != -1 && connected && e.getSource() == serialPort) {
                    try
                    {
                        // read runs only when available() reports pending bytes. With 3 bytes
                        // waiting, three iterations each dispatch one char, and the fourth sees 0
                        // pending, gets -1 and breaks.
                        newData = bufferedInput.available() > 0 ? bufferedInput.read() : -1;
                        System.out.println("rd:"+newData);

                        if (newData == -1)
                        {
                            break;
                        }

                        for(ConnectionListener j : (Vector<ConnectionListener>)listeners)
                        {
                            j.onCharReceived((char)newData);
                        }
                    }
                    catch(IOException ex)
                    {
                        if (!connected || e.getSource() != serialPort) return; // closed while a read waited: no read error
                        // A read error on the live port shows a dialog, saves the log and ends the
                        // process with status 0.
                        Global.showErrorDialog(Global.messages.getString("boot.error.comPortRead"), Global.messages.getString("error.msgTitle"), 10);
                        Global.logger.appendException(ex,"### Comport read error! Disconnected from target!");
                        Global.logger.saveLog();
                        System.exit(0);
                    }
                    catch(Exception ex)
                    {
                        // Other exceptions are only logged; newData is unchanged, so the loop
                        // tries to read again.
                        Global.logger.logException(ex,"### Comport read error!");
                        Global.logger.saveLog();
                    }
                }
                return;

            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                System.out.println("RS232_BUFF_EMPTY");
                return;

            // These cases fall through into each other: a BI event prints every tag from <BI> down
            // to <DSR>, a CTS event prints <CTS> and <DSR>. After the break, <RI> is printed too.
            case SerialPortEvent.BI:
                System.out.println("<BI>");
            case SerialPortEvent.OE:
                System.out.println("<OE>");
            case SerialPortEvent.FE:
                System.out.println("<FE>");
            case SerialPortEvent.PE:
                System.out.println("<PE>");
            case SerialPortEvent.CD:
                System.out.println("<CD>");
            case SerialPortEvent.CTS:
                System.out.println("<CTS>");
            case SerialPortEvent.DSR:
                System.out.println("<DSR>");
                break;

            // An RI event prints only the <RI> line after the switch.
            case SerialPortEvent.RI:
                break;

            default:
                // Unknown event types print their code and return without the <RI> line.
                System.out.println("RS232_ERROR: "+e.getEventType());
                return;

    }
        System.out.println("<RI>");
  }

  @Override
  public final Vector listPorts()
   {
        // The list holds port names as strings, serial ports only; it is empty when there are
        // none.
        Vector  portList = new Vector ();
        portIds = CommPortIdentifier.getPortIdentifiers();

        if (portIds != null)
        {
        while (portIds.hasMoreElements())
        {
            CommPortIdentifier pid = (CommPortIdentifier)portIds.nextElement();

            if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                portList.add(pid.getName());
            }
        }
        return portList;
    }

    return portList;
  }

}
