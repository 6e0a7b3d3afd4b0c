/*
 * Sends one multipart/form-data POST over a single HttpURLConnection. connectForMultipart opens
 * the connection and its output stream, and the part methods write to that stream directly, so
 * nothing is buffered. finishMultipart writes the closing delimiter and closes the stream;
 * getResponse then reads the status and body and disconnects. Each instance serves one request,
 * with one boundary for all its parts.
 */
package pe.dorvefen.apps.taxiSeguro.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST multipart/form-data sobre HttpURLConnection: connectForMultipart, las partes,
 * finishMultipart y getResponse, en ese orden.
 */
public class HttpClientFile {

	/**
	 * Multipart lines end in CRLF.
	 */
	private static final String FIN_LINEA = "\r\n";

	private final String url;
	/**
	 * The boundary is built from the clock, e.g. "----TaxiSeguro123". Every part and the closing
	 * line use it, and it must not appear inside any value or file.
	 */
	private final String limite = "----TaxiSeguro" + System.currentTimeMillis();
	private HttpURLConnection conexion;
	private OutputStream salida;

	public HttpClientFile(String url) {
		this.url = url;
	}

	public void connectForMultipart() throws IOException {
		conexion = (HttpURLConnection) new URL(url).openConnection();
		conexion.setConnectTimeout(20000);
		conexion.setReadTimeout(25000);
		conexion.setRequestMethod("POST");
		conexion.setDoInput(true);
		conexion.setDoOutput(true);
		conexion.setRequestProperty("Connection", "Keep-Alive");
		conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
		conexion.connect();
		// Null until here, so a part added before connectForMultipart fails.
		salida = conexion.getOutputStream();
	}

	public void addFormPart(String nombre, String valor) throws IOException {
		// Each part is a delimiter line, two header lines, a blank line, the value and a CRLF.
		escribir("--" + limite + FIN_LINEA
				+ "Content-Disposition: form-data; name=\"" + nombre + "\"" + FIN_LINEA
				+ "Content-Type: text/plain; charset=UTF-8" + FIN_LINEA + FIN_LINEA
				+ valor + FIN_LINEA);
	}

	public void addFilePart(String nombre, String nombreArchivo, byte[] datos) throws IOException {
		escribir("--" + limite + FIN_LINEA
				+ "Content-Disposition: form-data; name=\"" + nombre + "\"; filename=\"" + nombreArchivo + "\"" + FIN_LINEA
				+ "Content-Type: application/octet-stream" + FIN_LINEA + FIN_LINEA);
		// File bytes go out as they are, with no encoding.
		salida.write(datos);
		escribir(FIN_LINEA);
	}

	public void finishMultipart() throws IOException {
		// The closing delimiter is the boundary followed by "--".
		escribir("--" + limite + "--" + FIN_LINEA);
		salida.flush();
		salida.close();
	}

	/**
	 * Lee el cuerpo tambien en los estados de error, desde el error stream.
	 */
	public HttpResult getResponse() throws IOException {
		int estado = conexion.getResponseCode();
		// Statuses of 400 and up are read from the error stream. That stream may be null, and then
		// the body is "".
		InputStream entrada = estado >= 400 ? conexion.getErrorStream() : conexion.getInputStream();
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		if (entrada != null) {
			byte[] bufer = new byte[4096];
			int leidos;
			// Copies in 4096-byte chunks until read returns -1.
			while ((leidos = entrada.read(bufer)) != -1) {
				cuerpo.write(bufer, 0, leidos);
			}
			entrada.close();
		}
		conexion.disconnect();
		return new HttpResult(cuerpo.toString("UTF-8"), estado);
	}

	private void escribir(String texto) throws IOException {
		// Every header and value is written as UTF-8.
		salida.write(texto.getBytes("UTF-8"));
	}
}
