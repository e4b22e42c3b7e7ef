/*
 * Lists the .vcf files of the folder that getVCardFolder names, lets the user check some, and
 * hands their paths to the contact list manager's doImportFileContact. A listener registered just
 * before that call receives progress messages, which update the dialog. It also receives a final
 * message or an error, which unregisters it, dismisses the dialog, shows the text, starts an
 * automatic contact sync and closes the screen. mFiles and the list rows share one order, so a
 * checked position indexes mFiles directly.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.netease.rpmms.R;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the vCard files of the vCard folder; the checked ones are imported by the service, under
 * a progress dialog that Back cancels.
 */
public class PbImportActivity extends ListActivityEx {
	/**
	 * Bound to the main looper because the listener's callbacks may arrive on a binder thread,
	 * while the dialog and the toast must be touched on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RpmmsContactListManager mManager;
	private ProgressDialog mProgressDlg;
	/**
	 * Id of the running import, passed to cancelTransaction; -1 until doImportFileContact returns.
	 */
	private int mTaskId = -1;
	private List<File> mFiles = new ArrayList<File>();

	public static void StartImportActivity(Activity activity) {
		activity.startActivity(new Intent(activity, PbImportActivity.class));
	}

	/**
	 * Where export and the card by mail write vCards: external storage when mounted, else the
	 * app's folder.
	 */
	static String getVCardFolder() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// On external storage the path ends in "/", so a file name can be appended directly.
			return Environment.getExternalStorageDirectory().toString() + "/";
		}
		return RpmmsLog.getAppPath();
	}

	private final IRpmmsContactListListener mListener = new IRpmmsContactListListener.Stub() {
		public void onError(final ImErrorInfo error) {
			end(error.getDescription());
		}

		public void onMessage(final int code, final ImMessageInfo message) {
			// ImMessageInfo.getMessage names 1020 import complete and 1016 import cancelled; both
			// end the task, and any other code is shown as progress text.
			if (code == 1020 || code == 1016) {
				end(message.getDescription());
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						mProgressDlg.setMessage(message.getDescription());
					}
				});
			}
		}
	};

	private void end(final String result) {
		// Unregisters first, so no later callback updates a dialog that is about to go away.
		mManager.unregisterContactListListener(mListener);
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDlg.dismiss();
				Toast.makeText(PbImportActivity.this, result, Toast.LENGTH_LONG).show();
				ContactDB.DoContactSyncAuto(PbImportActivity.this);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_import);
		try {
			mManager = (RpmmsContactListManager) RpmmsApp.getApplication(this).getConnection().getRpmmsContactListManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// listFiles returns null when the folder is missing or unreadable; the list is then empty.
		File[] files = new File(getVCardFolder()).listFiles();
		List<String> names = new ArrayList<String>();
		if (files != null) {
			for (File f : files) {
				// The extension check ignores case, so "Card.VCF" is listed too.
				if (f.isFile() && f.getName().toLowerCase().endsWith(".vcf")) {
					mFiles.add(f);
					names.add(f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doImport();
			}
		});
	}

	private void doImport() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < mFiles.size(); i++) {
			// A position that was never checked reads false from the SparseBooleanArray.
			if (checked.get(i)) {
				paths.add(mFiles.get(i).getAbsolutePath());
			}
		}
		if (paths.isEmpty()) {
			Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is not cancelable, so Back does not dismiss it; the key listener below
		// handles Back instead.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.menu_import), getString(R.string.please_wait), true, false);
		mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					mProgressDlg.setMessage(getString(R.string.account_setup_check_settings_canceling_msg));
					mManager.cancelTransaction(mTaskId);
				}
				// Returning true for Back on both key down and key up consumes it. Only the up
				// event asks for a cancel, and the dialog stays until the task reports its end.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		// Registered before the import starts, so no early message is missed.
		mManager.registerContactListListener(mListener);
		mTaskId = mManager.doImportFileContact(paths.toArray(new String[paths.size()]));
	}
}
