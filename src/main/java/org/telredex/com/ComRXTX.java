/*
 * Wraps one RXTX serial port. AbrirPorta opens the port named by porta at baudrate, 8 data bits, 1
 * stop bit, no parity and no flow control, and registers this object for data-available events.
 * After that, Envia writes to the port and getBufferByte reads what serialEvent has gathered.
 * porta and baudrate take effect only at the next AbrirPorta. close releases the streams and the
 * port so another open can follow.
 */
package org.telredex.com;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * serialEvent appends incoming bytes to buffer from the RXTX event thread, and getBufferByte polls
 * and empties it, each under this object's lock. buffer is always replaced by a new array, never
 * written in place.
 */
public class ComRXTX implements SerialPortEventListener {

	/**
	 * Read only when the port is opened, so a change applies from the next AbrirPorta.
	 */
	public int baudrate = 28800;
	private int timeout = 100;

	private CommPortIdentifier cp;
	private SerialPort serial;
	private OutputStream saida;
	private InputStream entrada;
	private String porta = "COM1";
	private Thread threadLeitura;
	private boolean serialRXLock = false;
	/**
	 * True during each byte write; getBufferByte spins on it before its polling timeout starts.
	 */
	private boolean serialTXLock = false;
	private boolean bConectado;
	protected byte[] buffer = new byte[0];

	public String getPorta() {
		return porta;
	}

	public void setPorta(String porta) {
		this.porta = porta;
	}

	protected synchronized void clearBuffer() {
		buffer = new byte[0];
	}

	public void close() {
		try {
			if (entrada != null)
				entrada.close();
			if (saida != null)
				saida.close();
			if (serial != null)
				serial.close();
			bConectado = false;
			System.out.println("porta " + porta + " fechada");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns exactly tamanho bytes as soon as that many have arrived, polling every 10 ms for up
	 * to tOut ms. The whole buffer is then emptied, so with tamanho 2 and three bytes received,
	 * the third is dropped.
	 */
	public byte[] getBufferByte(int tamanho, int tOut) {
		int buffer_size = 0;
		byte[] retorno;
		long initTime = System.currentTimeMillis();
		boolean timeOut = false;

		// This wait has its own tOut budget, so one call can last up to about twice tOut.
		while (serialTXLock && !timeOut) {
			System.out.println("lock do tx no getbufferserial");
			timeOut = (System.currentTimeMillis() - initTime) > tOut;
		}
		initTime = System.currentTimeMillis();
		timeOut = false;

		while (!timeOut) {
			synchronized (this) {
				buffer_size = buffer.length;

				if (buffer_size >= tamanho) {
					retorno = new byte[tamanho];
					System.arraycopy(buffer, 0, retorno, 0, tamanho);
					buffer = new byte[0];
					return retorno;
				}
			}
			timeOut = (System.currentTimeMillis() - initTime) > tOut;
			delay_ms(10);
		}
		// no timeout devolve o que chegou, mesmo incompleto
		synchronized (this) {
			buffer_size = buffer.length;
			// A null result means nothing arrived at all; a non-null array shorter than tamanho is
			// a partial reply.
			if (buffer_size != 0) {
				retorno = new byte[buffer_size];
				System.arraycopy(buffer, 0, retorno, 0, buffer_size);
				buffer = new byte[0];
				System.out.println("retorno por timeout");
				return retorno;
			} else {
				return null;
			}
		}

	}

	/**
	 * Lists only serial ports, by name. If enumeration throws, the exception text is added as an
	 * entry instead of being thrown, so the list can hold a string that is not a port name.
	 */
	public Vector getPortList() {
		Vector portas = new Vector();
		try {
			Enumeration listaDePortas = CommPortIdentifier
					.getPortIdentifiers();

			while (listaDePortas.hasMoreElements()) {
				CommPortIdentifier ips = (CommPortIdentifier) listaDePortas
						.nextElement();
				if (ips.getPortType() == CommPortIdentifier.PORT_SERIAL) {

					portas.addElement(ips.getName());
				}

			}
		} catch (Exception e) {
			portas.addElement(e.toString());
		}
		return (portas);
	}

	protected boolean Conectado() {
		return bConectado;
	}

	/**
	 * Every failure path returns false. A port owned by another program is refused before opening,
	 * and open waits up to 2000 ms with this class's name as owner.
	 */
	public boolean AbrirPorta() {
		CommPortIdentifier portIdentifier = null;
		boolean retorno = false;
		bConectado = false;
		try {
			System.out.println("nome: " + porta + ":");
			portIdentifier = CommPortIdentifier.getPortIdentifier(porta);

		} catch (NoSuchPortException ex) {
			ex.printStackTrace();

			return false;
		}

		if (portIdentifier.isCurrentlyOwned()) {
			System.out.println("Erro: Porta já está em uso ou com lock ");

			return false;
		} else {
			CommPort commPort = null;
			try {
				commPort = portIdentifier.open(this.getClass().getName(), 2000);
				System.out.println("comPort" + this.getClass().getName());
			} catch (PortInUseException ex) {
				ex.printStackTrace();
				return false;
			}
			if (commPort instanceof SerialPort) {
				serial = (SerialPort) commPort;

				try {
					serial.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
							SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				} catch (UnsupportedCommOperationException ex) {
					ex.printStackTrace();
					serial.close();
					Mensagem("Erro ao abrir porta serial " + porta
							+ " !\nDescription: " + ex);
					return false;
				}
				try {
					entrada = serial.getInputStream();
					saida = serial.getOutputStream();
					try {
						// RXTX allows one listener per port, so a second registration throws
						// TooManyListenersException.
						serial.addEventListener(this);
						retorno = true;
					} catch (TooManyListenersException ex) {
						ex.printStackTrace();
						serial.close();
						return false;
					}
					// Without this, serialEvent gets no DATA_AVAILABLE events and nothing is
					// appended to buffer.
					serial.notifyOnDataAvailable(true);
					bConectado = true;
					retorno = true;
					return retorno;
				} catch (IOException ex) {
					ex.printStackTrace();
					serial.close();
					Mensagem("Erro ao abrir porta serial " + porta
							+ " !\nDescription: " + ex);

					return false;
				}
			}
		}
		return false;
	}

	protected void Mensagem(String msg) {
		System.out.println(msg);

	}

	protected void limpaBuffer() {
		limpaBufferEntrada();
		limpaBufferSaida();
	}

	protected synchronized void limpaBufferEntrada() {
		buffer = new byte[0];
	}

	/**
	 * Exceptions are swallowed, including the NullPointerException when the port was never opened.
	 */
	protected void limpaBufferSaida() {
		try {
			saida.flush();
		} catch (Exception e) {
		}
	}

	protected void delay_ms(int tempo) {
		try {
			Thread.sleep(tempo);
		} catch (Exception e) {
		}
	}

	/**
	 * tempo is in seconds; 2 sleeps 2000 ms.
	 */
	protected void delay_s(int tempo) {
		try {
			Thread.sleep(tempo * 1000);
		} catch (Exception e) {
		}
	}

	/**
	 * Waits up to 1000 ms in 50 ms steps for serialRXLock to clear, then sends anyway, encoding
	 * with the platform default charset.
	 */
	public boolean Envia(String valor) {

		long initTime = System.currentTimeMillis();
		boolean timeOut = false;
		while (serialRXLock && !timeOut) {
			delay_ms(50);
			timeOut = (System.currentTimeMillis() - initTime) > 1000;
		}
		if (timeOut)
			System.out.println("TimOut ao enviar pela serial");
		if (serialRXLock)
			System.out.println("Com rxlock");
		return Envia(valor.getBytes());
	}

	/**
	 * The finally block clears serialTXLock on success and failure alike. If the port was never
	 * opened, saida is null and the resulting exception gives false.
	 */
	public boolean Envia(byte[] valor) {
		try {
			serialTXLock = true;
			saida.write(valor, 0, valor.length);
			return (true);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("Erro ao enviar serial: " + e1.toString());
			return (false);
		} finally {
			serialTXLock = false;
		}
	}

	public boolean Envia(byte valor) {
		try {
			serialTXLock = true;
			saida.write(valor);
			System.out.print("saida:" + valor);
			return (true);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("Erro ao enviar serial: " + e1.toString());
			return (false);
		} finally {
			serialTXLock = false;
		}
	}

	/**
	 * Runs on the RXTX event thread and is synchronized with getBufferByte, so appending and
	 * taking bytes never interleave; events other than DATA_AVAILABLE are ignored.
	 */
	public synchronized void serialEvent(SerialPortEvent evt) {

		switch (evt.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.CD:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:

			break;
		case SerialPortEvent.DATA_AVAILABLE:
			int numBytes = 0;
			byte[] readBuffer = new byte[100];
			try {

				if (entrada.available() > 0) {
					readBuffer = new byte[entrada.available()];
					numBytes = entrada.read(readBuffer);
				}
				// When nothing is available or the read returns no bytes, the buffer is left
				// untouched.
				if (numBytes <= 0)
					return;

				// acrescenta os bytes lidos ao fim do buffer
				if (buffer.length > 0) {
					// The new array holds the old bytes followed by the new ones, so 3 buffered
					// plus 2 read gives 5 in arrival order.
					int total = readBuffer.length;
					total = total + buffer.length;
					byte[] aux = new byte[total];
					System.arraycopy(buffer, 0, aux, 0, buffer.length);
					System.arraycopy(readBuffer, 0, aux, buffer.length,
							readBuffer.length);
					buffer = new byte[total];
					System.arraycopy(aux, 0, buffer, 0, total);
				} else {
					buffer = new byte[readBuffer.length];
					System.arraycopy(readBuffer, 0, buffer, 0,
							readBuffer.length);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
