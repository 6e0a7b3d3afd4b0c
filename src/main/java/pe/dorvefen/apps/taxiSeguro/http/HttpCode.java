package pe.dorvefen.apps.taxiSeguro.http;

import java.util.HashMap;
import java.util.Map;

public enum HttpCode {

	OK(200), BAD_REQUEST(400), FORBIDDEN(403), NOT_FOUND(404), TIMEOUT(408), ERROR(500), UNKNOWN(-1);
	private static final Map<Integer, HttpCode> typesByValue = new HashMap<>();
	static {
		for (HttpCode type : HttpCode.values()) {
			typesByValue.put(type.code, type);
		}
	}

	private int code;
	private HttpCode(final int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}

	/**
	 * Any status without a matching constant maps to UNKNOWN, so the callers' switches reach
	 * their default branch.
	 */
	public static HttpCode forValue(final int value) {
		return (typesByValue.containsKey(value)) ? typesByValue.get(value) : UNKNOWN;
	}
}
