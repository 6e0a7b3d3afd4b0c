/*
 * Shows a title, a date and a message body taken from the launching Intent's extras under the
 * three LLAVE_ keys. The values are reloaded on every onResume. This screen makes no REST calls,
 * so its result handler is empty.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.os.Bundle;
import android.widget.TextView;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;

public class MensajeActivity extends BaseActivity{

	public static final String LLAVE_FECHA = "LLAVE_FECHA";
	public static final String LLAVE_MENSAJE = "LLAVE_MENSAJE";
	public static final String LLAVE_TITULO = "LLAVE_TITULO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mensaje);
		configurarControles();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cargarDatos();
	}
	
	@Override
	protected void configurarControles() {

	}
	
	/**
	 * Expects the Intent to carry extras. getExtras() returns null when there are none, and then
	 * this throws.
	 */
	private void cargarDatos(){
		((TextView) findViewById(R.id.tvMensajeFecha)).setText(getIntent().getExtras().getString(LLAVE_FECHA));
		((TextView) findViewById(R.id.tvMensajeContenido)).setText(getIntent().getExtras().getString(LLAVE_MENSAJE));
		((TextView) findViewById(R.id.tvTitulo)).setText(getIntent().getExtras().getString(LLAVE_TITULO));
	}
	
	@Override
	protected void onRESTResultado(int code, String result, int accion) {}

}
