/*
 * The start of the app as a phone's launcher would do it, under Robolectric (the host): grants the
 * permissions that CalendarMain asks for, registers the stand-in providers, fills them from
 * stubs/data/seed.txt, starts CalendarMain with the launcher's intent, follows to the screen it
 * opens (Month), prints the texts that screen shows and writes a PNG of it to
 * target/launcher-month.png. Run it with: mvn -q test -Dtest=HostLauncher
 */
package com.velnero.calendar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnero.calendar.CalendarMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {

	@Test
	public void launch() throws Exception {
		Host.grantPermissions();
		Host.installProviders();
		Host.seed("/seed.txt");

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity main = Robolectric.buildActivity(CalendarMain.class, launch).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("CalendarMain started: " + next.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().visible().get();
		Host.settle(screen);
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("The screen shows:" + texts);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/launcher-month.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Picture: target/launcher-month.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
