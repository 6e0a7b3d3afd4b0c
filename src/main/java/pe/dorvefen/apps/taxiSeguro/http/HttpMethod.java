/*
 * Maps small integer codes to HTTP verbs through a lookup table filled once from values();
 * forValue(3) gives PUT, and an unlisted code such as 7 gives UNKNOWN.
 */
package pe.dorvefen.apps.taxiSeguro.http;

import java.util.HashMap;
import java.util.Map;

public enum HttpMethod {

	GET(1), POST(2), PUT(3), DELETE(4), UNKNOWN(1000);
	private static final Map<Integer, HttpMethod> typesByValue = new HashMap<>();
	static {
		for (HttpMethod type : HttpMethod.values()) {
			typesByValue.put(type.value, type);
		}
	}

	private int value;
	private HttpMethod(final int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}

	public static HttpMethod forValue(final int value) {
		return (typesByValue.containsKey(value)) ? typesByValue.get(value) : UNKNOWN;
	}
}
