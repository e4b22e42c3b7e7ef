/*
 * Shared test steps, run under Robolectric. A test calls ownProvider first, seeds rows with add,
 * then drives screens and polls with waitFor while background work posts back. blockService and
 * back together let a test queue a task behind a held service thread and cancel it from the
 * progress dialog before the thread is released.
 */
package com.netease.rpmms;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.app.PbContactListActivity;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.provider.RpmmsProvider;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListListener;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.utils.pinyin.PinYin1;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the phone book tests. */
public class PbHelper {
	/**
	 * Gives the test a provider on its own application's database: Robolectric makes one lazily,
	 * so a sync thread left from the test before could have made it on that test's database.
	 */
	public static void ownProvider() {
		Robolectric.setupContentProvider(RpmmsProvider.class, rpmms.AUTHORITY);
	}

	/** Writes a new contact of the signed-in account, changed for sync; an address with "@" is an email. */
	public static Contact add(Context c, String name, String... addresses) {
		Contact ct = new Contact();
		ct.setName(name);
		ct.setServerId(-1);
		ct.setIsLog(true);
		// getPinYin returns null for an empty name, so name must be non-empty. "张三" stores
		// "zhangsan" and "zs", which search and sorting use.
		String[] pinyin = PinYin1.getInstance().getPinYin(name);
		ct.setPinyin(pinyin[0]);
		ct.setFirstLetter(pinyin[1]);
		for (String a : addresses) {
			// Anything without "@", a "+86" or landline number included, is added as a mobile
			// address.
			if (a.contains("@")) {
				ct.addEmailAddress(a);
			} else {
				ct.addMobileAddress(a, (byte) 0);
			}
		}
		// Writes under the current account id; the test fails at once if the batch returns false.
		assertTrue(ContactDBTransaction.applyBatchContact(c, Arrays.asList(ct), null, null,
				RpmmsApp.getApplication(c).getAccountId()));
		return ct;
	}

	/** Idles the main looper until the condition holds, at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// Each pass idles the main looper so posted callbacks run, then checks the condition, then
		// the deadline, then sleeps 20 ms so worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// With () -> true this is a single idle of the main looper, which tests use to flush
			// pending callbacks.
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
		// The row is bound fresh from the adapter, so the menu info carries the view, position and
		// id a long press would give.
		View row = list.getAdapter().getView(position, null, list);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,
				list.getAdapter().getItemId(position));
		// The override hands the activity this row's info when it calls getMenuInfo.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Holds the service's task thread until the returned gate opens, behind a contact add whose
	 * completion waits for it, so that a task queued meanwhile can be cancelled before it runs.
	 */
	public static CountDownLatch blockService(Context c) throws Exception {
		RpmmsContactListManager manager = (RpmmsContactListManager) RpmmsApp.getApplication(c)
				.getConnection().getRpmmsContactListManager();
		final CountDownLatch gate = new CountDownLatch(1);
		manager.addContactListListener(new RpmmsContactListListener() {
			public void onError(ImErrorInfo error) {
			}

			public void onMessage(int id, ImMessageInfo info) {
				try {
					// Only id 1028 blocks. The listener stays registered, so any later 1028 passes
					// straight through once the gate has been counted down.
					if (id == 1028) {
						gate.await();
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		Contact busy = new Contact();
		busy.setName("Busy");
		// A contact with no addresses, used only so its add produces the blocking message.
		manager.doAddContact(busy);
		return gate;
	}

	/** Presses Back on the progress dialog. */
	public static Dialog back() {
		Dialog progress = ShadowDialog.getLatestDialog();
		// Both key-down and key-up are sent, because a dialog acts on Back at key-up.
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return progress;
	}

	/**
	 * The title carries the list count, as in "Phone book(3)".
	 */
	public static String title(PbContactListActivity a) {
		return a.getTitle().toString();
	}
}
