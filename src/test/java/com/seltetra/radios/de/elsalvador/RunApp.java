package com.seltetra.radios.de.elsalvador;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): opens the start screen as the launcher does, prints the texts it
 * shows and saves its screenshot to target/start-screen.png. Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
    @Test
    public void start() throws Exception
    {
        // The stations' streams point at the stand-in stream server
        StubStreamServer.ensureStarted();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        View screen = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get().getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view)
    {
        if (view instanceof TextView && view.isShown())
        {
            System.out.println(((TextView)view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                printTexts(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
