/*
 * Starts SplashActivity in Robolectric and waits for the screen it starts. It then builds that
 * screen with the same intent and dumps its visible texts to standard output. It asserts nothing;
 * whatever server answers at the app's dominio decides which screen appears and what it shows.
 */
package pe.dorvefen.apps.taxiSeguro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the app's host: launches SplashActivity against the running
 * stubs/servidor.py, follows the screen it opens and prints that screen's title and texts.
 * Run with: mvn -B test -Dtest=Arranque (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent siguiente = null;
        // Up to 600 rounds of 50 ms, about 30 s; the loop stops as soon as the splash has started
        // another activity.
        for (int i = 0; i < 600 && siguiente == null; i++) {
            Thread.sleep(50);
            // Idling the main looper delivers the finished request's onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            siguiente = shadowOf(splash).getNextStartedActivity();
        }
        Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the started intent, so the extras the splash passed on arrive too.
        Activity pantalla = Robolectric.buildActivity(clase, siguiente).setup().get();
        // One more second, 20 rounds of 50 ms, for the new screen's own work.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Pantalla: " + clase.getSimpleName());
        System.out.println("Título: " + pantalla.getTitle());
        imprimirTextos(pantalla.findViewById(android.R.id.content));
    }

    private void imprimirTextos(View vista) {
        // A hidden view skips its whole subtree.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty EditText prints its hint in brackets; a filled one falls to the TextView
        // branch, since EditText extends TextView.
        if (vista instanceof EditText && ((EditText) vista).getText().length() == 0) {
            System.out.println("[" + ((EditText) vista).getHint() + "]");
        } else if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println(((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
