/*
 * Shows the phone book screen, or the settings host started from it when the start property is
 * settings, then idles the main looper, prints each shown view's non-empty text depth-first and
 * draws the decor view into a PNG under target named after the activity class.
 */
package com.netease.rpmms.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.rpmms.im.app.PbContactListActivity;
import com.netease.rpmms.stubs.SystemContactsProvider;
import com.netease.rpmms.tools.SettingTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * THE START, the host's part: Robolectric is the app's Android. It creates the app's own
 * Application (RpmmsApp, which signs in), registers the system contacts stand-in, starts one
 * program, prints the screen's visible text and writes a PNG of it under target/.
 *   mvn -B test -Dtest=Start -Dstart=pb         the phone book (PbContactListActivity)
 *   mvn -B test -Dtest=Start -Dstart=settings   the settings (SettingTabHost)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
		Activity activity = Robolectric.buildActivity(PbContactListActivity.class).setup().get();
		if ("settings".equals(System.getProperty("start"))) {
			// The settings open from the launcher's screen, as the app opens them.
			SettingTabHost.actionHandleSettingTabHost(activity, SettingTabHost.TAB_TAG_SYS);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(SettingTabHost.class, intent).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(decor);
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File(System.getProperty("user.dir"), "target/" + activity.getClass().getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("== screen written to " + out);
	}

	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
