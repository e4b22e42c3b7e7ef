package com.netease.rpmms;

import android.content.Context;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.app.PbContactListActivity;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.utils.pinyin.PinYin1;

import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the phone book tests. */
public class PbHelper {
	/** Writes a contact of the signed-in account, its numbers given before its emails ("@"). */
	public static Contact add(Context c, String name, String... addresses) {
		Contact ct = new Contact();
		ct.setName(name);
		ct.setServerId(-1);
		String[] pinyin = PinYin1.getInstance().getPinYin(name);
		ct.setPinyin(pinyin[0]);
		ct.setFirstLetter(pinyin[1]);
		for (String a : addresses) {
			if (a.contains("@")) {
				ct.addEmailAddress(a);
			} else {
				ct.addMobileAddress(a, (byte) 0);
			}
		}
		assertTrue(ContactDBTransaction.applyBatchContact(c, Arrays.asList(ct), null, null,
				RpmmsApp.getApplication(c).getAccountId()));
		return ct;
	}

	/** Idles the main looper until the condition holds, at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The context menu item of a row. */
	public static RoboMenuItem contextItem(PbContactListActivity a, int id, int position) {
		ListView list = a.getListView();
		View row = list.getAdapter().getView(position, null, list);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,
				list.getAdapter().getItemId(position));
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	public static String title(PbContactListActivity a) {
		return a.getTitle().toString();
	}
}
