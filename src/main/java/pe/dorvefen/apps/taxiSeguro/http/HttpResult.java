package pe.dorvefen.apps.taxiSeguro.http;

/**
 * Body and status of an HTTP answer; data is null when the request failed.
 */
public class HttpResult {

	private final String data;
	private final int statusCode;

	public HttpResult(String data, int statusCode) {
		this.data = data;
		this.statusCode = statusCode;
	}

	public String getData() {
		return data;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
