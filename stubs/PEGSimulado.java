/*
 * Stand-in for the PEG device, which this project can't have: it answers PEGCom's requests on
 * stdin/stdout, which stubs/peg-simulado.sh joins to a virtual serial line with socat.
 * Arguments: password, signal level, version, raw voltage byte (defaults 1234 20 1 10).
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PEGSimulado {

	public static void main(String[] args) throws IOException {
		String senha = args.length > 0 ? args[0] : "1234";
		int sinal = args.length > 1 ? Integer.parseInt(args[1]) : 20;
		int versao = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		int tensao = args.length > 3 ? Integer.parseInt(args[3]) : 10;
		byte[] texto = new byte[89];
		InputStream entrada = System.in;
		OutputStream saida = System.out;
		int b;
		while ((b = entrada.read()) >= 0) {
			if (b != 0x55)
				continue;
			int tamanho = entrada.read();
			if (tamanho < 1)
				continue;
			byte[] load = new byte[tamanho];
			for (int f = 0; f < tamanho; f++) {
				int c = entrada.read();
				if (c < 0)
					return;
				load[f] = (byte) c;
			}
			boolean senhaOk = tamanho >= 5
					&& new String(load, 1, 4, "ISO-8859-1").equals(senha);
			if (load[0] == 0x00 && tamanho == 1) {
				saida.write("PG".getBytes());
			} else if (load[0] == 0x0B && tamanho == 5 && senhaOk) {
				saida.write(sinal);
			} else if (load[0] == 0x02 && tamanho == 5 && senhaOk) {
				saida.write(versao);
				saida.write(tensao);
				saida.write(texto);
			} else if (load[0] == 0x03 && tamanho == 95) {
				int check = 0;
				for (int f = 0; f < 94; f++)
					check += load[f];
				if (senhaOk && (byte) (0xFF - (check & 0xFF)) == load[94]) {
					System.arraycopy(load, 5, texto, 0, 89);
					saida.write(6);
				} else {
					saida.write(0x15);
				}
			}
			saida.flush();
		}
	}
}
