/*
 * Shows a live camera preview and saves one JPEG to the file path the caller passes in the
 * LLAVE_IMAGEN_URL extra. Surface callbacks drive the camera through the shared camera field:
 * creation opens it and picks a picture size, a change starts the preview, and destruction stops
 * and releases it. The action-bar item 3000 calls takePicture. onPictureTaken then writes the
 * bytes, returns RESULT_OK or RESULT_CANCELED with the same path, and closes the screen.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;

public class CamaraActivity extends BaseActivity implements Camera.PictureCallback{

   	private Camera camera;
   	private SurfaceView surfaceView;    
  
   	SurfaceHolder.Callback sh_ob=null;
   	SurfaceHolder surface_holder=null;
   	SurfaceHolder.Callback sh_callback=null;
   	private LinearLayout camera_contenedor = null;
    String url = null;

   	public static final String LLAVE_IMAGEN_URL = "LLAVE_IMAGEN_URL";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_camera_simple);
        configurarControles();
    }

    /**
     * Left empty, so any REST result delivered to this screen is ignored.
     */
    @Override
    protected void onRESTResultado(int resultado, String respuesta, int accion) {

    }

    @Override
    protected void configurarControles (){
        /*
        Extrae los datos de entrada de la pantalla anterior
        */
        final Bundle extras = getIntent().getExtras();
        // The photo is written to this path in onPictureTaken, and the path is echoed back to the
        // caller in the result.
        url = extras.getString(LLAVE_IMAGEN_URL);

        camera_contenedor=(LinearLayout)findViewById(R.id.camera_contenedor);
        surfaceView = new SurfaceView(this.getApplicationContext());
        camera_contenedor.addView(surfaceView,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        //inicializa el surface holder
        if(surface_holder==null)
        {
            // The holder is fetched once; the callback added below is what opens and releases the
            // camera as the surface comes and goes.
            surface_holder=surfaceView.getHolder();
        }
        
        sh_callback=my_callback();
        surface_holder.addCallback(sh_callback);
    }

    @Override
	public void onPictureTaken(byte[] data, Camera camera) {
		//aqui ya obtenemos la foto data y la grabamos
		FileOutputStream outStream = null;
		int resultado = RESULT_CANCELED;
		try
		{
			// If the write fails, the stack trace is printed and RESULT_CANCELED is returned.
			outStream = new FileOutputStream(url);
			outStream.write(data);
			outStream.close();
			resultado = RESULT_OK;
			Log.d("Log", "onPictureTaken - wrote bytes: " + data.length);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			// Only reached after the constructor succeeded, since it throws only
			// FileNotFoundException, so outStream is set here.
			try {
				outStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

        Log.d("Log", "onPictureTaken - jpeg");


        // The path is returned even when resultado is RESULT_CANCELED, so the caller tells success
        // apart only by the result code.
        Intent resultadoIntent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putString(LLAVE_IMAGEN_URL, url);
        resultadoIntent.putExtras(bundle);
        setResult(resultado, resultadoIntent);
        finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)  {  
		// Item id 3000 is the one onOptionsItemSelected matches to take the photo;
		// SHOW_AS_ACTION_ALWAYS keeps it in the action bar.
		menu.add(0,3000,20,"Tomar Foto").setIcon(R.drawable.ic_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
		return super.onCreateOptionsMenu(menu);  
	}  


	@Override  
	public boolean onOptionsItemSelected(MenuItem item)  { 

		switch(item.getItemId()){  
			// Leaving by the home button sets no result, so the caller receives Activity's default
			// RESULT_CANCELED with no data.
			case android.R.id.home: {
                finish();
                break;
            }
	        case 3000:  {
                tomarFoto();
				break;
            }


		}  
		return super.onOptionsItemSelected(item);  
	}  

	private void tomarFoto()  
	{  
		// Only the JPEG callback is given, so onPictureTaken receives JPEG data. Nothing is taken
		// while the camera isn't open.
		if (camera != null) {
			camera.takePicture(null, null, this);
		}
	}  

    private SurfaceHolder.Callback my_callback() {
        return new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(" camara", "Destruyendo camara");
                // Stops the preview before releasing, and nulls the field so tomarFoto and
                // surfaceChanged skip a released camera.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(" camara", "Creando camara");
                // Camera.open() with no argument opens the first back-facing camera; this runs on
                // each surface creation and is paired with the release in surfaceDestroyed.
                camera = Camera.open();

                Camera.Parameters param = camera.getParameters();
                List<Camera.Size> sl = param.getSupportedPictureSizes();

                // Keeps the smallest width above 2000 in any listed order, else the widest. Sizes
                // 4160x3120, 3264x2448, 1280x720 give 3264x2448; 1280x720, 640x480 give 1280x720.
                int w = 0,h = 0;
                boolean isFirst = true;
                for(Camera.Size s : sl){
                    Log.d("camera", "resolucion disponible : " + s.width + " x " + s.height );

                    if(isFirst){
                        w = s.width;
                        h = s.height;
                        isFirst = false;
                    }else if(w >= s.width && s.width > 2000 || w <= 2000 && s.width > w){// Se obtiene la menor resolucion con ancho mayor a 2000
                        w = s.width;
                        h = s.height;
                    }
                }

                Log.d("camera", "resolucion elegida es: " + w + " x " + h );
                // Only the saved JPEG size changes; the preview size is left at the camera's
                // default.
                param.setPictureSize(w, h);
                camera.setParameters(param);
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException exception) {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                Log.d(" camara", "Cambiando camara");
                // The preview starts only here, after surfaceCreated has attached the holder, and
                // not when that failed and released the camera.
                if (camera != null) {
                    camera.startPreview();
                }
            }
        };
    }
}
