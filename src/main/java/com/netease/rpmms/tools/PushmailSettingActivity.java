/*
 * Keeps a daily push window as four ints, start and end hour and minute, in the shared preferences
 * file FILE_NAME, and tells other code whether the current local time falls inside it. Static
 * getters and setters each read or write one field, and isNeedPush combines the four with the
 * clock. The activity copies the stored values into fields on create and lets two 24-hour time
 * pickers change those fields and the text. All four values are written only when Save is pressed;
 * Cancel discards the edits. With nothing stored, the window is 00:00 to 23:59.
 */
package com.netease.rpmms.tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;

import java.util.Calendar;

public class PushmailSettingActivity extends ActivityEx {

	public static final String FILE_NAME = "rpmms_setting_data";
	public static final String PUSH_START_HOUR = "push_start_hour";
	public static final String PUSH_START_MINUTE = "push_start_minute";
	public static final String PUSH_END_HOUR = "push_end_hour";
	public static final String PUSH_END_MINUTE = "push_end_minute";
	private static final String TAG = "PushmailSettingActivity";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int TIME_DIALOG_START_ID = 0;
	private static final int TIME_DIALOG_END_ID = 1;

	private TextView mStartTimeDisplay;
	private TextView mEndTimeDisplay;
	/**
	 * Working copies edited by the pickers; they reach storage only through saveConfig.
	 */
	private int mStartHour;
	private int mStartMinute;
	private int mEndHour;
	private int mEndMinute;

	/**
	 * The pickers only change the fields and the text; nothing is stored until Save.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mStartHour = hourOfDay;
			mStartMinute = minute;
			updateStartDisplay();
		}
	};

	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mEndHour = hourOfDay;
			mEndMinute = minute;
			updateEndDisplay();
		}
	};

	/**
	 * Synchronized static methods lock the class object, so these reads and writes run one at a
	 * time. The start defaults to 0 and the end defaults to 23 and 59.
	 */
	public synchronized static int getStartHour(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getInt(PUSH_START_HOUR, 0);
	}

	public synchronized static int getStartMinute(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getInt(PUSH_START_MINUTE, 0);
	}

	public synchronized static int getEndHour(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getInt(PUSH_END_HOUR, 23);
	}

	public synchronized static int getEndMinute(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getInt(PUSH_END_MINUTE, 59);
	}

	/**
	 * Each setter commits on its own, so saveConfig makes four separate synchronous commits.
	 */
	public synchronized static void setStartHour(Context context, int hour) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PUSH_START_HOUR, hour).commit();
	}

	public synchronized static void setStartMinute(Context context, int minute) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PUSH_START_MINUTE, minute).commit();
	}

	public synchronized static void setEndHour(Context context, int hour) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PUSH_END_HOUR, hour).commit();
	}

	public synchronized static void setEndMinute(Context context, int minute) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PUSH_END_MINUTE, minute).commit();
	}

	public synchronized static boolean isNeedPush(Context context) {
		boolean needPush = false;
		int startHour = getStartHour(context);
		int startMinute = getStartMinute(context);
		int endHour = getEndHour(context);
		int endMinute = getEndMinute(context);
		Calendar time = Calendar.getInstance();
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		// Packs hour and minute as hour*256 + minute; since minute stays below 256, the packed
		// order matches clock order. For example 22:30 gives 5662 and 06:15 gives 1551.
		int start = (startHour << 8) + startMinute;
		int end = (endHour << 8) + endMinute;
		int cur = (hour << 8) + minute;
		// A normal window is inclusive at both ends.
		if (end > start) {
			if (cur >= start && cur <= end)
				needPush = true;
		} else if (end < start) {
			// End before start means the window wraps past midnight. With start 5662 and end 1551,
			// 23:00 (5888) passes as at or after start, and 05:00 (1280) passes as at or before
			// end.
			if (cur >= start || cur <= end) {
				needPush = true;
			}
		} else {
			// Equal start and end gives an empty window, not a full day.
			needPush = false;
		}
		return needPush;
	}
    
	/**
	 * Pads to two digits: 7 becomes "07", 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * All four values are written even if only one changed.
	 */
	private void saveConfig(Context context, int startHour, int startMinute,
			int endHour, int endMinute) {
		setStartHour(context, startHour);
		setStartMinute(context, startMinute);
		setEndHour(context, endHour);
		setEndMinute(context, endMinute);
	}

	private void updateEndDisplay() {
		mEndTimeDisplay.setText(new StringBuilder()
				.append(getString(R.string.endtime)).append(pad(mEndHour)).append(":").append(pad(mEndMinute)));
	}

	private void updateStartDisplay() {
		mStartTimeDisplay
				.setText(new StringBuilder().append(getString(R.string.starttime)).append(pad(mStartHour))
						.append(":").append(pad(mStartMinute)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pushmail_setting);
		mStartTimeDisplay = (TextView) findViewById(R.id.starttime);
		mEndTimeDisplay = (TextView) findViewById(R.id.endtime);

		Button btnSetStartTime = (Button) findViewById(R.id.btnsetstarttime);
		btnSetStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_START_ID);
			}
		});
		Button btnEndTime = (Button) findViewById(R.id.btnendtime);
		btnEndTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_END_ID);
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveConfig(PushmailSettingActivity.this, mStartHour,
						mStartMinute, mEndHour, mEndMinute);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Fields are loaded from storage before the first display, so the text and pickers start
		// from saved values.
		mStartHour = getStartHour(this);
		mStartMinute = getStartMinute(this);
		mEndHour = getEndHour(this);
		mEndMinute = getEndMinute(this);
		updateStartDisplay();
		updateEndDisplay();
	}

	/**
	 * The managed dialog mechanism builds each dialog once per id and reuses it. Both pickers use
	 * 24-hour mode.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TIME_DIALOG_START_ID:
			return new TimePickerDialog(this, mStartTimeSetListener,
					mStartHour, mStartMinute, true);
		case TIME_DIALOG_END_ID:
			return new TimePickerDialog(this, mEndTimeSetListener, mEndHour,
					mEndMinute, true);
		}
		// Any other id gets no dialog.
		return null;
	}

	/**
	 * Runs before every showing, so a reused picker is reset to the current fields rather than to
	 * the time it was built with.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case TIME_DIALOG_START_ID:
			((TimePickerDialog) dialog).updateTime(mStartHour, mStartMinute);
			break;
		case TIME_DIALOG_END_ID:
			((TimePickerDialog) dialog).updateTime(mEndHour, mEndMinute);
		}
	}
}
