/*
 * Shows a titled image in a dialog without a title bar and enables zoom once the image has loaded.
 * Callers build it with nuevaInstancia, which stores the image path and title as arguments.
 * onCreateView inflates the layout and calls cargarFoto, which reads those arguments, sets the
 * title and has the host activity's ImageLoader display the image. The host must be a
 * BaseActivity, because cargarFoto casts getActivity() to it.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas.fragmentos;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FotoVistaFragment extends DialogFragment {


	private View root = null;

	private ImageView imagen = null;
	private PhotoViewAttacher mAttacher = null;

	private static final String LLAVE_RUTA_IMAGEN = "LLAVE_RUTA_IMAGEN";
	private static final String LLAVE_TITULO = "LLAVE_TITULO";

	private String rutaImagen = null;

	/**
	 * Creador del fragmento
	 */
	public FotoVistaFragment() {
		super();
	}

	/**
	 * Path and title go into the arguments bundle, which the framework keeps when it recreates the
	 * fragment, so they are not lost as plain fields would be.
	 */
	public static FotoVistaFragment nuevaInstancia(String rutaImagen,String titulo) {
		final FotoVistaFragment miFragmento = new FotoVistaFragment();

		final Bundle argumentos = new Bundle();
		argumentos.putString(LLAVE_RUTA_IMAGEN, rutaImagen);
		argumentos.putString(LLAVE_TITULO, titulo);
		miFragmento.setArguments(argumentos);

		return miFragmento;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Removes the dialog's own title bar; the title is shown in tvTitulo instead.
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in root and reused on later calls, but cargarFoto still runs
		// each time.
		if (root == null) {
			root = inflater.inflate(R.layout.fragment_foto_vista, container,
					false);
		}
		
		cargarFoto();

		return root;
	}
	
	private void cargarFoto(){

		imagen = (ImageView) root.findViewById(R.id.imagen);
		
		TextView tvTitulo = (TextView) root.findViewById(R.id.tvTitulo);
		tvTitulo.setText(getArguments().getString(LLAVE_TITULO));

		rutaImagen = getArguments().getString(LLAVE_RUTA_IMAGEN);

		// With a null path nothing is loaded and no zoom is attached, though the title is still
		// set.
		if (rutaImagen != null) {

			final ImageLoader imageLoader = ((BaseActivity)getActivity()).obtenerImageLoaderPorDefecto();

			imageLoader.displayImage(rutaImagen, imagen,((BaseActivity)getActivity()).obtenerImageLoaderDisplayOptionsPorDefecto(), new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,View view) {
							
						}

						@Override
						public void onLoadingFailed(String imageUri,View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {

							// Creando photo view para el zoom
							mAttacher = new PhotoViewAttacher(imagen);
							mAttacher.canZoom();

						}

						@Override
						public void onLoadingCancelled(String imageUri,View view) {

						}
					});

		}

	}
	

}
