/*
 * The start: Robolectric stands in for the phone. Registers the call log stand-in, starts
 * MainActivity as the system would, prints the From and To fields and draws the window to
 * target/main-activity.png. Run by the README's start command, not by the plain test run.
 */
package net.talberix.calllogexporter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("From: " + activity.fromControl.getText());
        System.out.println("To: " + activity.toControl.getText());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
