/*
 * Drives the device over a ComRXTX serial link. Each request is a packet built as a byte array and
 * written with send. Its reply is collected with getBuffer, which polls the link's receive buffer
 * until enough bytes arrive or the timeout passes. send and getBuffer hold busy true for the
 * length of the call, so callers can see when the link is in use. autodetectarPorta walks the
 * serial ports, opening each and probing it with autodetect; the first port that answers stays
 * open and marks the device connected, and the other requests rely on that open port.
 */
package org.telredex;

import java.util.Iterator;
import java.util.Vector;

import org.telredex.com.ComRXTX;

public class PEGCom {

	private ComRXTX serialDevice = null;
	private boolean deviceConnected = false;
	private boolean busy = false;

	public boolean isBusy() {
		return busy;
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	public String getPort() {
		return serialDevice.getPorta();

	}

	public void setDeviceConnected(boolean deviceConnected) {
		this.deviceConnected = deviceConnected;
	}

	public PEGCom() {
		serialDevice = new ComRXTX();

	}

	public Vector getPortList() {
		if (serialDevice != null)
			return serialDevice.getPortList();
		else
			return null;
	}

	public void close() {
		deviceConnected = false;
		// deviceConnected is cleared before the port is closed, so it already reads false while
		// the close runs.
		serialDevice.close();

	}

	public boolean open() {
		return serialDevice.AbrirPorta();

	}

	public void setPort(String port) {
		serialDevice.setPorta(port);
	}

	public byte[] getBuffer(int tamanho, int tOut) {
		busy = true;
		byte[] result = serialDevice.getBufferByte(tamanho, tOut);
		busy = false;
		return result;
	}

	public boolean send(byte[] valor) {
		busy = true;
		boolean result = serialDevice.Envia(valor);
		busy = false;
		return result;
	}

	/**
	 * Sends the probe packet once, then reads up to four times with a 500 ms timeout each. The
	 * first non-empty reply decides, and it is true only if it contains 'P', 'E' or 'G', so the
	 * probe waits at most about two seconds before returning false.
	 */
	public boolean autodetect() {
		byte[] comando = new byte[3];
		boolean tenta = true, result = false;
		int tentativas = 4, count = 0;
		// 0x55 inicia o pacote, o segundo byte e o tamanho do restante
		comando[0] = 0x55;
		comando[1] = 0x01;
		comando[2] = 0x00;

		send(comando);
		while (tenta) {
			System.out.println("tentativa auto" + count);
			byte[] retorno = getBuffer(2, 500);

			if (retorno != null && retorno.length != 0) {
				String ret = new String(retorno);
				System.out.println("retorno: " + ret);
				return (ret.contains("P") || ret.contains("E") || ret
						.contains("G"));

			}
			count++;
			tenta = count < tentativas;
		}
		return result;
	}

	/**
	 * The password must yield at least four bytes from getBytes, otherwise reading senhaB[3]
	 * throws ArrayIndexOutOfBoundsException; only the first four are sent.
	 */
	public int getSignalLevel(String senha) {
		byte[] comando = new byte[7];

		boolean tenta = true;
		int tentativas = 4, count = 0;
		comando[0] = 0x55;
		comando[1] = 0x05;
		byte[] senhaB = senha.getBytes();
		comando[2] = 0xB;
		comando[3] = senhaB[0];
		comando[4] = senhaB[1];
		comando[5] = senhaB[2];
		comando[6] = senhaB[3];

		send(comando);
		while (tenta) {
			System.out.println("tentativa sinal" + count);
			byte[] retorno = getBuffer(1, 200);

			if (retorno != null && retorno.length != 0) {
				String ret = new String(retorno);
				System.out.println("retorno: " + ret);
				// Masking with 0xFF gives 0 to 255, so a raw byte of -1 becomes 255; 0 is also
				// what comes back when four 200 ms reads bring nothing.
				return retorno[0] & 0xFF;

			}
			count++;
			tenta = count < tentativas;
		}
		return 0;
	}

	/**
	 * Takes 0xFF minus the low byte of the signed byte sum; for example {0x01, 0x02} sums to 3,
	 * giving 0xFC.
	 */
	private byte Valida_Check_SUM(byte[] valor) {
		byte aux;
		int check_sum = 0;
		for (aux = 0; aux < valor.length; aux++) {
			check_sum += valor[aux];
		}
		check_sum = 0xFF - (check_sum & 0xFF);
		return (byte) check_sum;
	}

	/**
	 * senha needs at least four elements. There is no retry: one read waits up to 3000 ms for 91
	 * bytes, and since getBufferByte hands back partial data on timeout, the array may be shorter
	 * than 91, while null means nothing arrived.
	 */
	public byte[] getConfiguracoes(byte[] senha) {
		byte[] retorno = null;
		byte[] comando = new byte[7];
		comando[0] = 0x55;
		comando[1] = 0x05;

		comando[2] = 0x02;
		comando[3] = senha[0];
		comando[4] = senha[1];
		comando[5] = senha[2];
		comando[6] = senha[3];

		send(comando);
		retorno = getBuffer(91, 3000);

		if (retorno != null && retorno.length != 0) {
			return retorno;

		} else {
			return null;
		}
	}

	/**
	 * configByteValue is sent as-is, so the caller builds the whole packet. With count starting at
	 * 1 and five tentativas, the loop reads at most four times, each read up to 1000 ms followed
	 * by a 500 ms pause. The first non-empty reply ends it. A failed send, or any exception
	 * including an interrupted sleep, gives false.
	 */
	public boolean setenviaConfig(byte[] configByteValue) {
		boolean tenta = true;
		int tentativas = 5;
		int count = 1;
		try {
			if (send(configByteValue)) {
				while (tenta) {
					System.out.println("tentativa " + count);
					byte[] retorno = getBuffer(1, 1000);

					if (retorno != null && retorno.length != 0) {

						System.out.println("retorno: " + retorno[0]);

						// 6 = ACK
						return retorno[0] == 6;
					}
					count++;
					tenta = count < tentativas;
					Thread.sleep(500);
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Ports are tried in list order; a port that opens but fails the probe is closed before the
	 * next one, while the matching port is left open.
	 */
	boolean autodetectarPorta() {// varre todas portas em listg
		boolean retorno = false;

		Vector lista = getPortList();
		Iterator it = lista.iterator();
		while (it.hasNext()) {
			String porta = (String) it.next();
			serialDevice.setPorta(porta);
			if (open()) {
				// se a porta abriu ele toca o dome pra descobrir se é peg
				if (autodetect()) {
					deviceConnected = true;
					return (true);
				} else {
					close();
				}
			}
		}
		return retorno;

	}

	/**
	 * Compares each signed byte against i, so only i in -128 to 127 can match; for example a
	 * received 0xFF is matched by i = -1, not 255.
	 */
	private boolean contemByte(byte[] retorno, int i) {
		for (int f = 0; f < retorno.length; f++) {
			if (retorno[f] == i) {
				return true;
			}
		}
		return false;

	}

}
