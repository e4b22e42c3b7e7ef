/*
 * Hosts the settings screens as tabs (message, mail, phonebook, system), each running its own
 * activity through the local activity manager. onCreate takes the tab to select from saved state
 * when there is any, otherwise from the launch extra, with system as the default. initTable then
 * adds tabs conditionally and redirects the selection to system when the requested tab was left
 * out. While the activity lives, a receiver for CHANGE_TABLE_ACTION routes the requested op
 * through a Handler that removes or re-adds the message tab.
 */
package com.netease.rpmms.tools;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.netease.rpmms.R;
import com.netease.rpmms.im.app.RPMMSTabHost;
import com.netease.rpmms.loginex.AccountConfigEx;

public class SettingTabHost extends ActivityGroup {
	/**
	 * Extra key and values for the op carried by the change broadcast.
	 */
	public static final String EXTRA_INTENT_TAB_OP = "tableaop";
	public static final int TABLE_DELETE = 0;
	public static final int TABLE_ADD = 1;
	public static final String CHANGE_TABLE_ACTION = "com.netease.rpmms.action.changetalbe";
	private static final String EXTRA_INTENT_TAB_TAG = "tagOfTab";
	
    public static final String TAB_TAG_MSG = "tab_msg";
    public static final String TAB_TAG_MAIL = "tab_mail";
    public static final String TAB_TAG_SYS = "tab_sys";
    public static final String TAB_TAG_PHONEBOOK = "tab_pb";
	
	private ChangeTableReceiver mChangeTableReceiver = null;

	RPMMSTabHost mTabHost;
	/**
	 * Created during construction, so the handler uses the looper of the thread that builds the
	 * activity, and tab changes run there.
	 */
	private SettingTabHostHandler mHandler = new SettingTabHostHandler();

	private class SettingTabHostHandler extends Handler {
		private static final int MSG_CHANGETABLE = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGETABLE:
				int op = msg.arg1;
				// Only TABLE_DELETE removes the tab. Any other value re-creates the message tab,
				// passing 0 as the position argument, and then selects the system tab.
				if (op == TABLE_DELETE) {
					SettingTabHost.this.mTabHost.removeTabByTag(TAB_TAG_MSG);
				} else {
					SettingTabHost.this.mTabHost.addTab(SettingTabHost.this.mTabHost
							.newTabSpec(TAB_TAG_MSG)
							.setIndicator(
									SettingTabHost.this.getString(R.string.view_maininterface_im),
									SettingTabHost.this.getResources().getDrawable(
											R.drawable.setting_tab_chat))
							.setContent(new Intent(SettingTabHost.this,
									MsgSettingActivity.class)), 0);
					SettingTabHost.this.mTabHost.setCurrentTabByTag(TAB_TAG_SYS, true);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Posts a message instead of acting directly, so the tab change runs later in
		 * handleMessage on the handler's thread.
		 */
		public void onChangeTable(int op) {
			Message msg = Message.obtain();
			msg.what = MSG_CHANGETABLE;
			msg.arg1 = op;
			this.sendMessage(msg);
		}
	}

	public class ChangeTableReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the op extra is treated as a delete.
			int op = intent.getIntExtra(EXTRA_INTENT_TAB_OP, TABLE_DELETE);
			mHandler.onChangeTable(op);
		}

	}

	/**
	 * Starts the settings host with the tab tag to select; a null tag falls back to the system tab
	 * in onCreate.
	 */
	public static void actionHandleSettingTabHost(Context context, String tagOfTab) {
		Intent intent = new Intent();
		intent.setClass(context, SettingTabHost.class);
		intent.putExtra(EXTRA_INTENT_TAB_TAG, tagOfTab);
		context.startActivity(intent);	
	}
	/**
	 * Tabs are added in the order message (when enabled), mail, phonebook (when not an enterprise
	 * account), system.
	 */
	private void initTable(String tagOfTab) {
		String tagToSelect = tagOfTab;
	      boolean isSupportMessage = SettingActivity.getEnbaleMsgSetting(this);
	        
	        if( isSupportMessage ){
	            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_MSG)
	                    .setIndicator(this.getString(R.string.view_maininterface_im), 
	                                  getResources().getDrawable(R.drawable.setting_tab_chat))
	                    .setContent(new Intent(this, MsgSettingActivity.class)));	
	        }else if(tagToSelect.equals(TAB_TAG_MSG)){
	        	tagToSelect = TAB_TAG_SYS;
	        }
	        
	       
	        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_MAIL)
	                .setIndicator(this.getString(R.string.view_maininterface_email),
	                              getResources().getDrawable(R.drawable.setting_tab_mail))
	                .setContent(new Intent(this, MailSettingActivity.class)));
	        
	        if(!AccountConfigEx.getEnterpriseFlag(this)) {
	            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_PHONEBOOK)
	                    .setIndicator(this.getString(R.string.contactsList),
	                                  getResources().getDrawable(R.drawable.tab_phone))
	                    .setContent(new Intent(this, PbSettingAcitivity.class)));	            
	        } else if(tagToSelect.equals(TAB_TAG_PHONEBOOK)){
	        	tagToSelect = TAB_TAG_SYS;
	        }
	            	                  
	        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_SYS)
	                .setIndicator(this.getString(R.string.system),
	                              getResources().getDrawable(R.drawable.setting_tab_system))
	                .setContent(new Intent(this, SysSettingActivity.class)));

	        mTabHost.setCurrentTabByTag(tagToSelect, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost_template);
		String tagToSelect;
		
		mTabHost = (RPMMSTabHost) findViewById(R.id.tabhost);
		// Setup with the local activity manager must come before any tab whose content is an
		// Intent is added.
		mTabHost.setup(this.getLocalActivityManager());
		// Saved state takes priority over the launch intent, so a recreated activity reopens its
		// last tab.
		if( savedInstanceState!=null){
			tagToSelect = savedInstanceState.getString(EXTRA_INTENT_TAB_TAG);
		}else{
		  tagToSelect = getIntent().getStringExtra(EXTRA_INTENT_TAB_TAG);
		  if( tagToSelect  == null){
			  tagToSelect = TAB_TAG_SYS;
		  }
		}
		initTable(tagToSelect);
		
		
		IntentFilter filter = new IntentFilter(CHANGE_TABLE_ACTION);
		mChangeTableReceiver = new ChangeTableReceiver();
		// The receiver is registered here and unregistered in onDestroy, which ties its lifetime
		// to this activity.
		this.registerReceiver(mChangeTableReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and the reset keep the receiver from being unregistered twice.
		if (mChangeTableReceiver != null) {
			this.unregisterReceiver(mChangeTableReceiver);
			mChangeTableReceiver = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The tab activities' state is saved with the current tab tag, which onCreate reads back
		// under the same key.
		super.onSaveInstanceState(outState);
		String tag =  mTabHost.getCurrentTabTag();
		if( tag !=null)
		{
			outState.putString(EXTRA_INTENT_TAB_TAG, tag);
		}
	}
}
