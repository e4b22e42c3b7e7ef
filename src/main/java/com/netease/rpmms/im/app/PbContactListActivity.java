/*
 * Shows the current account's phone-book contacts in a searchable list with alphabet section
 * headers and a check mark on each row, and runs bulk actions on the checked rows. One managed
 * cursor, mCursor, is rebuilt by CreateCursor on every search edit and is shared by the adapter,
 * the AlphabetIndexer, select-all and the title count. mCheckedList holds the ids of the checked
 * contacts and controls whether the multi-select footer is shown. Deleting and copying from the
 * phone are handed to the remote contact-list manager, whose listener reports back through
 * mHandler. Copying to the phone runs on a worker thread that writes ContactsContract batches and
 * also reports through mHandler. Binder and worker threads only post messages, and mHandler runs
 * on the main thread to update the dialog, show toasts and trigger a sync and a list reload.
 */
package com.netease.rpmms.im.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.R;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.MonitorContacts;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.utils.vcard.VCard;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * List screen built on ListActivityEx; its ContactListAdapter is created and installed in
 * onCreate, and every menu, click and dialog path below reads rows through getListAdapter().
 */
public class PbContactListActivity extends ListActivityEx {
    /**
     * Context-menu ids use 1 to 7 and option-menu ids use 11 to 18, so onContextItemSelected and
     * onOptionsItemSelected each switch over their own range.
     */
    private static final int MENU_CONTEXT_EDIT = 1;
    private static final int MENU_CONTEXT_DELETE = 2;
    private static final int MENU_CONTEXT_CALL = 3;
    private static final int MENU_CONTEXT_SEND_MSG = 4;
    private static final int MENU_CONTEXT_SEND_MAIL = 5;
    private static final int MENU_CONTEXT_SEND_CONTACT_BY_IM = 6;
    private static final int MENU_CONTEXT_SEND_CONTACT_BY_MAIL = 7;
    private static final int MENU_OPTION_NEW = 11;
    private static final int MENU_OPTION_DELETE = 12;
    private static final int MENU_OPTION_COPY = 13;
    private static final int MENU_OPTION_COPY_TO = 14;	
    private static final int MENU_OPTION_IMPORT = 15;
    private static final int MENU_OPTION_EXPORT = 16;
    private static final int MENU_OPTION_SYNC = 17;
    private static final int MENU_OPTION_IMEX = 18;
    /**
     * Built in onCreate over the "pinyin" column and rebound by SetViewCursor whenever the cursor
     * is replaced, so the section positions used by bindView always refer to the rows currently
     * shown.
     */
    private AlphabetIndexer mAlphaIndex;
    /**
     * Stays -1 until onCreate reads it from the application; it filters the contact query and is
     * passed to chat and mail compose.
     */
    private long mAccountId = -1;
    /**
     * Footer with select-all and deselect-all buttons; showMultiPanel and SetMultiPanelAction
     * return early while it is null.
     */
    private View mMultiSelectPanel;
    private EditText mSearchEdit;
    /**
     * Remote manager for delete and copy-from-phone; it stays null when there is no connection or
     * the lookup throws, and then those two actions do nothing.
     */
    private IRpmmsContactListManager mContactMgrAdapter = null;
    /**
     * -1 means no remote task id is known; the Back handlers only call cancelTransaction when an
     * id is set.
     */
    private int mTaskId = -1;
    private final boolean NOT_HIDE_IM = true;
    
    /**
     * Set to true by Back in the delete and copy-to dialogs and reset to false at the start of
     * each run; the copy-to worker thread polls it.
     */
    private boolean mbCancel = false;
    
    /**
     * The only query cursor the activity owns; CreateCursor closes and replaces it as a whole.
     */
    private Cursor mCursor = null;
    /**
     * Checked contact ids kept in the order they were checked, with no duplicates; export, copy-to
     * and bulk delete read them in that order.
     */
    ArrayList <Long> mCheckedList = new ArrayList<Long>();
    
    /**
     * Runs the query for searchKey, where null means no filter (onCreate passes null), then
     * updates the title count and the empty prompt. Example: 12 matching rows give the title
     * phone_book text followed by "(12)".
     */
    private Cursor CreateCursor(String searchKey){
        // The old cursor is unmanaged before it is closed, so the activity will not later try to
        // requery or deactivate a closed cursor.
        if(mCursor != null){
            stopManagingCursor(mCursor);
            mCursor.close();
        }
        
        mCursor = ContactDB.GetPbContact(this, searchKey,mAccountId,false,false);
        if (mCursor != null) {
            startManagingCursor(mCursor);
        }
        setTitle(getResources().getString(R.string.phone_book) + "(" + mCursor.getCount() + ")");
        CheckShowPrompt(mCursor);
        return mCursor;
    }
    
    /**
     * Builds the mail targets for a contact: all of its email addresses, followed by one address
     * for each mobile number that passes IsMobileNumber after RemovePlus86. Each such address is
     * the number with a fixed mail domain appended. Example: one email plus two mobiles that both
     * pass the check gives three entries.
     */
    private List<Address> GetEmailList(Contact ct)
    {
    	List<Address> rs = new LinkedList<Address>(ct.getEmailAddress());
    	for (int i = 0; i < ct.getMobileAddress().size(); i++)
    	{
    		String phoneNumber = ct.getMobileAddress().get(i).getFullName();
    		phoneNumber = PbNumOrMailSelect.PhoneNumberCheck.RemovePlus86(phoneNumber);
    		if (PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(phoneNumber))
    		{
    			RpmmsEmailAddress mail = new RpmmsEmailAddress(phoneNumber + "@163.com");
    			// contains relies on Address equality, so a number-derived address already in the
    			// list is not added again.
    			if (!rs.contains(mail))
    				rs.add(mail);
    		}
    	}
    	
    	return rs;
    }
    
    /**
     * changeCursor swaps the adapter's rows. The indexer must be pointed at the same cursor, or
     * bindView would compute headers from stale positions. The cursor can be null when the search
     * path fails.
     */
    private void SetViewCursor(Cursor cursor){
        ((ContactListAdapter)getListAdapter()).changeCursor(cursor);
        mAlphaIndex.setCursor(cursor);
    }
    
    /**
     * Wires the footer buttons; the listeners read mCursor at click time, so they always act on
     * the latest search result.
     */
    private void SetMultiPanelAction(){
        if(mMultiSelectPanel == null){
            return;
        }
        mMultiSelectPanel.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select-all walks only the rows of the current cursor, that is, only the contacts
                // that match the present search text, and replaces any earlier selection.
                if(mCursor != null){
                    if(mCursor.moveToFirst()){
                        mCheckedList.clear();
                        do {
                            Long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                            mCheckedList.add(id);
                        } while(mCursor.moveToNext());
                    }
                }
                ((ContactListAdapter)getListAdapter()).notifyDataSetChanged();
            }
        });
        
        mMultiSelectPanel.findViewById(R.id.btn_disselect_all).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the selection empties the list, so the following showMultiPanel call
                // hides the footer.
                mCheckedList.clear();
                ((ContactListAdapter)getListAdapter()).notifyDataSetChanged();
                showMultiPanel();
            }
        });        
    }
    
    /**
     * CursorAdapter that draws section headers, registration and block icons and check marks, and
     * defers reloads on content changes by one second using a Timer and its own main-thread
     * Handler.
     */
    class ContactListAdapter extends CursorAdapter {
    	/**
    	 * Delay in milliseconds between the last content change and the reload.
    	 */
    	private final long mDelayTime = 1000;
    	/**
    	 * TimerTask.run executes on the Timer's own thread, which is why the task only posts
    	 * RELOAD_CONTACT and lets the handler do the reload.
    	 */
    	private Timer mReloadTimer = new Timer();
    	private TimerTask mTimetask =  null;    	
        /**
         * True only while the handler calls onContentChanged directly, so that call performs the
         * real reload instead of scheduling another timer.
         */
        private boolean mbDelayReload = false;
        private final int RELOAD_CONTACT  = 100;
        private LayoutInflater mInflater;
        
        public ContactListAdapter(Context context, Cursor c) {
            super(context, c);
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebinds a recycled row, so every visible part (header, name, icon, check image, tag,
         * listener) is set again on each call rather than left from an earlier row.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            
            RelativeLayout msg_contact_head      = (RelativeLayout)view.findViewById(R.id.msg_contact_head);
            TextView msg_contact_head_txt   = (TextView)view.findViewById(R.id.msg_contact_head_txt);
            
            // getSectionForPosition gives the section of this row, and getPositionForSection gives
            // the first row of that section. A header is shown only when the two match. Example:
            // rows 3 to 5 have pinyin starting with A; row 3 shows "A" and rows 4 and 5 hide the
            // header.
            int section = mAlphaIndex.getSectionForPosition(cursor.getPosition());
            int prevSection = mAlphaIndex.getPositionForSection(section);
            // Section 0 is the leading space of the alphabet string, which trims to empty, so rows
            // before A never get a header.
            String sections = mAlphaIndex.getSections()[section].toString().trim();
            if((prevSection == cursor.getPosition()) && (sections.length()>0) && (sections != " ")){
            	msg_contact_head.setVisibility(View.VISIBLE);
            	msg_contact_head_txt.setText(mAlphaIndex.getSections()[section].toString().trim());
            }else{
            	msg_contact_head.setVisibility(View.GONE);
            } 
            
            // The row's _id is the key stored in mCheckedList and passed to getContactByUID.
            Long uid = cursor.getLong(cursor.getColumnIndex("_id"));
            
            String displayName= cursor.getString(cursor.getColumnIndex("name"));            
            if(displayName!=null){
                TextView name = (TextView)view.findViewById(R.id.pb_name);
                name.setText(displayName);
            }
            
            ImageView imgView = (ImageView)view.findViewById(R.id.pb_img);
            // The state and blackbelong columns are each read as non-zero flags, and the four
            // branches cover all four combinations, each with its own drawable.
            boolean isReg = cursor.getLong(cursor.getColumnIndex("state")) != 0;
            boolean isBlack = cursor.getLong(cursor.getColumnIndex("blackbelong")) != 0;
            if(isReg && !isBlack) {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_register));
            } else if (!isReg && !isBlack) {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_unregister));
            } else if (isReg && isBlack) {
            	imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_reg_black));
            } else if (!isReg && isBlack) {
            	imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_unreg_black));
            }
            
            ImageView chb = (ImageView)view.findViewById(R.id.pb_chb);
            // The tag carries the row id into the shared click listener, since the view may later
            // be rebound to a different row.
            chb.setTag(uid);
            if(itemIsChecked(uid)){
                chb.setImageResource(R.drawable.file_select);
            } else {
                chb.setImageResource(R.drawable.file_un_select);
            }
            // Toggles this id in mCheckedList. Because id is a Long, remove(id) removes by value
            // and not by index. The footer and this image are then updated without rebinding the
            // list.
            chb.setOnClickListener(new View.OnClickListener() {                
                public void onClick(View v) {
                    Long id = (Long)(v.getTag());
                    if(!itemIsChecked(id)){
                        mCheckedList.add(id);
                    } else {
                        mCheckedList.remove(id);
                    }
                    showMultiPanel();
                    if(itemIsChecked(id)){
                        ((ImageView)v).setImageResource(R.drawable.file_select);
                    } else {
                        ((ImageView)v).setImageResource(R.drawable.file_un_select);
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false so that the ListView attaches the row itself.
            return mInflater.inflate(R.layout.pb_list_item, parent, false);
        }
        Context mContext; 
        /**
         * Called by CursorAdapter when the content observer fires. Normally it only arms the
         * timer. When the timer's message arrives, the flag makes it call super to requery, then
         * refresh the title count and the prompt against mCursor. mHandler's end messages call
         * this too, so their reload is also delayed.
         */
        @Override
        protected void onContentChanged() {
        	if(mbDelayReload){
        		super.onContentChanged();
        		setTitle(getResources().getString(R.string.phone_book) + "(" + mCursor.getCount() + ")");
        		CheckShowPrompt(mCursor);
        	}else{
        		runReloadContactTimer();
        	}
        }
        
        // Coalesces bursts of content changes into one reload after mDelayTime
        private void runReloadContactTimer(){
        	// Cancelling the pending task means only the newest one fires. Example: changes at 0
        	// ms, 300 ms and 600 ms lead to a single reload at about 1600 ms.
        	if(mTimetask != null)
        		mTimetask.cancel();
        	mTimetask = null;
        	mTimetask = new TimerTask() {
				
				@Override
				public void run() {
					mHandler.sendEmptyMessage(RELOAD_CONTACT);					
				}
			};
			mReloadTimer.schedule(mTimetask, mDelayTime);        	
        }
        
        /**
         * Created when the adapter is built in onCreate, so it is bound to the main thread and the
         * requery and title update run there.
         */
        private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RELOAD_CONTACT:
					// The flag is set just for this call and cleared right after, so later
					// observer calls go back to being delayed.
					mbDelayReload = true;
			        onContentChanged();
			        mbDelayReload = false;
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}   	
        };
    } 
    
    /**
     * Linear search by Long value; returns false for a null list.
     */
    private boolean itemIsChecked(Long id){
        if(mCheckedList != null && mCheckedList.contains(id)){
            return true;
        }
        return false;
    }
    
    /**
     * Looks up the full Contact for the pressed row. If none is found, the menu gets no items.
     * Call and send-message appear only when there are mobile numbers. Send-mail appears when
     * GetEmailList is non-empty, which includes addresses built from mobile numbers.
     */
    private View.OnCreateContextMenuListener mPbContactListContextMenu = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor cursor = (Cursor)(getListAdapter().getItem(info.position));  
            
            Contact ct = RpmmsContactListManager.getContactByUID(PbContactListActivity.this, cursor.getLong(cursor.getColumnIndex("_id")));
            if (ct == null) 
            	return;
            
            menu.setHeaderTitle(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            menu.add(0, MENU_CONTEXT_EDIT, 0, R.string.edit);
            menu.add(0, MENU_CONTEXT_DELETE, 0, R.string.delete);
            if (ct.getMobileAddress().size() > 0)
            	menu.add(0, MENU_CONTEXT_CALL, 0, R.string.menu_msg_call);
            
            if (ct.getMobileAddress().size() > 0)
            	menu.add(0, MENU_CONTEXT_SEND_MSG, 0, R.string.menu_send_msg);
            List<Address> rs = GetEmailList(ct);
            if (rs.size() > 0)
            	menu.add(0, MENU_CONTEXT_SEND_MAIL, 0, R.string.menu_send_mail);
            
            menu.add(0, MENU_CONTEXT_SEND_CONTACT_BY_IM, 0, R.string.send_contact_im);
            menu.add(0, MENU_CONTEXT_SEND_CONTACT_BY_MAIL, 0, R.string.send_contact_mail);  
            
        }
    };
    
    /**
     * Tapping a row opens the detail screen for that row's _id.
     */
    private AdapterView.OnItemClickListener mPbContactClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Cursor cursor = (Cursor)getListAdapter().getItem(pos);
            MsgContactDetailActivity.StartContactDetailActivity(PbContactListActivity.this, cursor.getLong(cursor.getColumnIndex("_id")), false);
        }
    };
    
    /**
     * Hides the list and shows the prompt when the cursor is null or empty. With search text the
     * prompt says there is no match; otherwise the enterprise flag chooses between two download
     * prompts. The mSearchEdit null check matters because onCreate calls CreateCursor before the
     * edit box is looked up.
     */
    private void CheckShowPrompt(Cursor cursor) {
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        ListView listView = getListView();
        TextView textView = (TextView) findViewById(R.id.listprompt);

        if (count == 0) {
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            Editable strEdit = null;
            if(mSearchEdit != null){
                strEdit = mSearchEdit.getText();
            }
            if(strEdit != null && strEdit.length() > 0){
                textView.setText(R.string.search_no_match);
            } else {
                if (AccountConfigEx.getEnterpriseFlag(this) == true) {
                    textView.setText(R.string.prompt_download_phone_contact_company);
                }
                else {
                textView.setText(R.string.prompt_download_phone_contact);
                }
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }
    }
    
    /**
     * True only when external storage is mounted; used to choose where the vCard file is written.
     */
    private boolean hasStorage() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * The order of steps matters: the account id is read before the first query, the layout is set
     * before any findViewById, and the cursor exists before the adapter and indexer are built over
     * it.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountId = RpmmsApp.getApplication(this).getAccountId();
        setContentView(R.layout.pb_list);
        mMultiSelectPanel = findViewById(R.id.footer_organize);
        showMultiPanel();
        SetMultiPanelAction();
        
        Cursor cursor = CreateCursor(null);
        ContactListAdapter adapter = new ContactListAdapter(this, cursor);
        setListAdapter(adapter);
        // Each character of the alphabet string is one section, and pinyin values sorting before A
        // fall into the leading space section. This requires the cursor to be sorted by pinyin.
        mAlphaIndex = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow("pinyin"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        ListView listView = getListView();
        listView.setOnItemClickListener(mPbContactClickListener);
        listView.setOnCreateContextMenuListener(mPbContactListContextMenu);
        
        mSearchEdit = (EditText)findViewById(R.id.pbSearchEdit); 
        // Every edit runs a new query with the full current text. If the query or binding throws,
        // the adapter is given a null cursor instead.
        mSearchEdit.addTextChangedListener(new TextWatcher() {            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }
            
            public void afterTextChanged(Editable s) {
                try {
                    Cursor cursor = CreateCursor(s.toString());
                    SetViewCursor(cursor);
                } catch (Exception e) {
                  SetViewCursor(null);
                }
            }
        });  
        
		// Without a connection the remote manager stays null, and remote copy and delete do
		// nothing.
		IImConnection conn = RpmmsApp.getApplication(this).getConnection();
		if (conn != null) {
			try {
				mContactMgrAdapter = conn.getRpmmsContactListManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * The footer is shown exactly when at least one row is checked. The visibility checks make the
     * animation play only on a real change, so repeated calls do not replay it.
     */
    private void showMultiPanel(){
        if(mMultiSelectPanel == null){
            return;
        }
        boolean isDisplay = false;
        if(mCheckedList.size() > 0){
            isDisplay = true;
        } 
        if(isDisplay && mMultiSelectPanel.getVisibility() != View.VISIBLE){
            mMultiSelectPanel.setVisibility(View.VISIBLE);
            mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
        } else if(!isDisplay && mMultiSelectPanel.getVisibility() != View.GONE){
        	mMultiSelectPanel.setVisibility(View.GONE);
        	mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
        }
    }
    
	/**
	 * Key listener of the copy-from-phone dialog. It consumes Search and Back on key-down so the
	 * dialog stays open. On any other action, Back cancels the remote task if its id is known, or
	 * otherwise dismisses the dialog, and then shows the canceling message.
	 */
	private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                    	case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                        default:
                            break;
                    }
                    break;
                default:
                    switch (keyCode) {
                    	case KeyEvent.KEYCODE_SEARCH:
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        	if (mTaskId != -1) {
                				try {
                					mContactMgrAdapter.cancelTransaction(mTaskId);
                				} catch (RemoteException e) {
                					e.printStackTrace();
                				}
                			} else {
                				mProgressDlg.dismiss();
                			}
                            mProgressDlg.setMessage(getResources().getString(R.string.account_setup_check_settings_canceling_msg));
                            return true;
                        default:
                            break;
                    }
                    break;
            }
            return false;
        }
    };
    
    
    /**
     * Safe to call from binder or worker threads because it only posts MESSAGE_DOING. A null title
     * or message leaves that part of the dialog unchanged.
     */
    private void setProgressDialog(String title, String msg) {
		Message msgSubmit = Message.obtain(mHandler, MESSAGE_DOING);

		msgSubmit.what = MESSAGE_DOING;
		String[] args = { null, null };
		if (title != null)
			args[0] = title;
		if (msg != null)
			args[1] = msg;

		msgSubmit.obj = args;
		msgSubmit.sendToTarget();
	}
 
	/**
	 * The message text becomes the toast shown after the dialog is dismissed.
	 */
	private void endProgressDialog(String msg) {
		Message.obtain(mHandler, MESSAGE_END, msg).sendToTarget();
	}
	
	/**
	 * Same as endProgressDialog, but the handler also refreshes the footer, since a delete may
	 * have emptied the selection.
	 */
	private void endDeleteProgressDialog(String msg) {
		Message.obtain(mHandler, MESSAGE_DELETE_END, msg).sendToTarget();
	}
	
	/**
	 * Shows a toast and leaves the progress dialog open; used for a failure on one contact in the
	 * middle of a copy.
	 */
	private void extPromptMessage(String msg) {
		Message.obtain(mHandler, MESSAGE_EXT_PROMPT, msg).sendToTarget();
	}
    
    /**
     * accountName null means no bound account. mTaskId is reset first, so a Back press before the
     * remote call returns dismisses the dialog instead of cancelling an old task. The listener is
     * registered before the task starts so that early callbacks reach it.
     */
    private void doCopyFromPhone(String accountName ) {
    	if (mContactMgrAdapter != null) {
			mTaskId = -1;
			// Indeterminate and not cancelable; only mKeyListener's Back handling can close or
			// cancel it.
			mProgressDlg = ProgressDialog.show(this, getResources().getString(
					R.string.menu_copy),
					getResources().getString(R.string.copying) + ","
							+ getResources().getString(R.string.please_wait),
					true, false);
			mProgressDlg.setOnKeyListener(mKeyListener);
			try {
				mContactMgrAdapter.registerContactListListener(mIListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			try {
				mTaskId = mContactMgrAdapter.doImportPhoneContact(accountName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * With ids non-null this deletes exactly those contacts, as the context menu does. With null
     * it takes a snapshot of mCheckedList in check order and clears the selection before the
     * remote task starts. An empty set shows a toast and starts nothing.
     */
    private void doDeleteMulti(long[] ids){
        if (mContactMgrAdapter != null) {
			mbCancel = false;
        	
			long[] uids = ids;
			
			if (ids == null) {
				uids = new long[mCheckedList.size()];
				for (int i = 0; i < mCheckedList.size(); i++) {
					if (mbCancel) {
						endDeleteProgressDialog(getResources().getString(
								R.string.user_cancled));
						return;
					}

					uids[i] = mCheckedList.get(i);
				}

				mCheckedList.clear();
			}

			if (uids == null || uids.length == 0) {
				Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG)
						.show();
				return;
			}
        	
            // The delete dialog has its own key listener, which sets mbCancel and cancels by task
            // id instead of dismissing the dialog.
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setTitle(R.string.menu_delete);
            mProgressDlg.setMessage(getResources().getString(R.string.deleteing));
            mProgressDlg.setCancelable(false);
            mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            switch (keyCode) {
                            	case KeyEvent.KEYCODE_SEARCH:
                                case KeyEvent.KEYCODE_BACK:
                                    return true;
                                default:
                                    break;
                            }
                            break;
                        default:
                            switch (keyCode) {
                            	case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                                case KeyEvent.KEYCODE_BACK:
                                	// Back sets mbCancel and, if a task id exists, asks the
                                	// service to cancel and forgets the id so a second Back does
                                	// not cancel again.
                                	mbCancel = true;
                                    mProgressDlg.setMessage(getResources().getString(R.string.account_setup_check_settings_canceling_msg));
                                    if (mTaskId != -1) {
                                        try {
                                            mContactMgrAdapter.cancelTransaction(mTaskId);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        mTaskId = -1;
                                    }
                                    return true;
                                default:
                                    break;
                            }
                            break;
                    }
                    return false;
                }
            });
            mProgressDlg.show();
            try {
				// Register before starting the delete, so the terminal code (1030 or 1032) is not
				// lost; either code then posts endDeleteProgressDialog.
				mContactMgrAdapter.registerContactListListener(mIListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				mTaskId = mContactMgrAdapter.doDeleteContacts(uids);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * A null account inserts raw contacts that have only the DIRTY value and no account type or
     * name; otherwise each raw contact is tied to the chosen account. The copy runs on a new
     * thread while the dialog stays up, and results come back through mHandler.
     */
    private void doCopyToPhone(Account account) {
        if (mCheckedList == null || mCheckedList.size() == 0) {
            Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG).show();
            return;
        }
        
        mProgressDlg = new ProgressDialog(this);    
        mProgressDlg.setTitle(R.string.menu_copy_to);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDlg.setCancelable(false);
        mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                        	case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_BACK:
                                return true;
                            default:
                                break;
                        }
                        break;
                    default:
                        switch (keyCode) {
                        	case KeyEvent.KEYCODE_SEARCH:
                                return true;
                            case KeyEvent.KEYCODE_BACK:
                            	mbCancel = true;
                                mProgressDlg.setMessage(getResources().getString(R.string.account_setup_check_settings_canceling_msg));
                                return true;
                            default:
                                break;
                        }
                        break;
                }
                return false;
            }            
        });
        mProgressDlg.show();
        
        new Thread(
            new Runnable() {
                public void run(){
                	// setDoNotMix(true) stays set for the whole copy and is set back to false on
                	// both the cancel return and the normal end.
                	mbCancel = false;
                	MonitorContacts.getInstance().setDoNotMix(true);
                	WakeLock wl = null;
                	try {
                		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
                		// A partial wake lock keeps the CPU running during a long copy; the
                		// finally block releases it on every exit from the try.
                		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Copy Contacts to phone");
                		wl.acquire();
                	
                		// mbCancel is polled once per contact, so a Back press stops the copy
                		// before the next contact, not inside one.
                		for (int i = 0; i < mCheckedList.size(); i++) {
                    		
                        	if(mbCancel){
                        		endProgressDialog(getResources().getString(R.string.user_cancled));
                        		MonitorContacts.getInstance().setDoNotMix(false);
                        		return;
                        	}
                        	
                        	long uid = mCheckedList.get(i);
                        	Contact ct = RpmmsContactListManager.getContactByUID(PbContactListActivity.this, uid);
                        	// Contacts that can no longer be found are skipped without a message.
                        	if(ct == null)
                        		continue;
                        	
                        	setProgressDialog(null, getResources().getString(R.string.copying) + ":" + ct.getName());
                        	
                    		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    		// backRef is always 0, because the raw-contact insert is the first
                    		// operation in each fresh batch. Example: a contact with two numbers
                    		// and one email gives five operations, and operations 1 to 4 take
                    		// raw_contact_id from the result of operation 0.
                    		final int backRef = operations.size();
                    		if (account == null) {
                    			operations.add(ContentProviderOperation.
                    				newInsert(RawContacts.CONTENT_URI)
                    				.withValue(RawContacts.DIRTY, "1")
                    				.build());	
                    		} else {
                    			operations.add(ContentProviderOperation.
                        				newInsert(RawContacts.CONTENT_URI)
                        				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
                        				.withValue(RawContacts.ACCOUNT_NAME, account.name) 
                        				.build());
                    		}
                    		
                    		operations.add(ContentProviderOperation.
                    			    		newInsert(Data.CONTENT_URI)
                    			    		.withValueBackReference(StructuredName.RAW_CONTACT_ID, backRef)
                    			    		.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    			    		.withValue(StructuredName.DISPLAY_NAME, ct.getName())
                    			    		.build());
                    		 
                    		
                    		for (int idx = 0; idx < ct.getMobileAddress().size(); idx++) {
                    			operations.add(
                        		    		ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        		    		.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
                        		    		.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        		    		.withValue(Phone.NUMBER, ct.getMobileAddress().get(idx).getFullName())
                        		    		.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                        		    		.build());
                    		}
                    		
                    		for (int idx = 0; idx < ct.getEmailAddress().size(); idx++) {
                    			operations.add(
                        		    		ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        		    		.withValueBackReference(Email.RAW_CONTACT_ID, backRef)
                        		    		.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        		    		.withValue(Email.DATA, ct.getEmailAddress().get(idx).getFullName())
                        		    		.withValue(Email.TYPE, Email.TYPE_CUSTOM)
                        		    		.build());
                    		}
                        	
                    		// Each contact is its own batch. A failed contact is shown and
                    		// skipped, and the ones already copied stay.
                    		try {
                    		getContentResolver().applyBatch(
                    				ContactsContract.AUTHORITY, operations);
                    		} catch (RemoteException e) {
                    			e.printStackTrace();
                    			extPromptMessage(getResources().getString(R.string.copy_failed) + ":" + ct.getName());
                    		} catch (OperationApplicationException e) {
                    			e.printStackTrace();
                    			extPromptMessage(getResources().getString(R.string.copy_failed) + ":" + ct.getName());
                    		}
                    		
                        	
                    	}
                	} finally {
                		if (wl != null)
                			wl.release();
                		
                	}
                    
                    // Reached after every contact has been tried, including when some of them
                    // failed, so the final toast suggests checking the contact display setting.
                    String msg = getResources().getString(R.string.maybe_change_contact_display_setting);
                    endProgressDialog(msg);
                    MonitorContacts.getInstance().setDoNotMix(false);
                    
                }                
            }
        ).start();        
    }

	/**
	 * Binder callbacks arrive off the main thread, so they only post through the helpers. Each
	 * terminal case unregisters the listener so the next operation starts with a fresh
	 * registration. Other codes just show the message description in the dialog.
	 */
	IRpmmsContactListListener mIListener = new IRpmmsContactListListener.Stub() {

		// Any error ends the operation, and its description is shown as the toast.
		@Override
		public void onError(ImErrorInfo error) throws RemoteException {
			endProgressDialog(error.getDescription());
			mContactMgrAdapter.unregisterContactListListener(mIListener);
		}

		@Override
		public void onMessage(int code, ImMessageInfo message)
				throws RemoteException {
			// 1016 shows the service's description, 1020 shows copy_complete, 1030 shows
			// delete_complete, and 1032 shows user_cancled; the last two go through the delete-end
			// path.
			if (1016 == code) {
				endProgressDialog(message.getDescription());
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			} else if (1020 == code) {
				endProgressDialog(getResources()
						.getString(R.string.copy_complete));
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			} else if (1030 == code) {
				endDeleteProgressDialog(getResources().getString(
						R.string.delete_complete));
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			} else if (1032 == code) {
				endDeleteProgressDialog(getResources().getString(
						R.string.user_cancled));
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			} else {
				setProgressDialog(null, message.getDescription());
			}
		}
	};
    
    /**
     * MESSAGE_END has the same value as the adapter's RELOAD_CONTACT, but each is handled by its
     * own Handler, so they never meet.
     */
    private static final int MESSAGE_END = 100;
	private static final int MESSAGE_DOING = 101;
	private static final int MESSAGE_DELETE_END = 102;
	private static final int MESSAGE_EXT_PROMPT = 103;
    /**
     * Replaced by each operation; the handler and key listeners act on whichever dialog is
     * current.
     */
    private ProgressDialog mProgressDlg;
    @SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_END: {
				mProgressDlg.dismiss();

				String result = (String) msg.obj;
				Toast.makeText(PbContactListActivity.this, result,
						Toast.LENGTH_LONG).show();
				// After an end message, a contact sync is started and the adapter's delayed reload
				// is armed, so the list picks up the changes about one second later.
				ContactDB.DoContactSyncAuto(PbContactListActivity.this);
                ((ContactListAdapter)getListAdapter()).onContentChanged();     				
			}
			break;
			case MESSAGE_DELETE_END: {
				mProgressDlg.dismiss();

				String result = (String) msg.obj;
				Toast.makeText(PbContactListActivity.this, result,
						Toast.LENGTH_LONG).show();
				showMultiPanel();
				ContactDB.DoContactSyncAuto(PbContactListActivity.this);
                ((ContactListAdapter)getListAdapter()).onContentChanged();     				
			}
			break;
			case MESSAGE_DOING: {
				// args always has two slots from setProgressDialog; a null slot keeps the current
				// title or message.
				String[] args = (String[]) msg.obj;
				if (args[0] != null)
					mProgressDlg.setTitle(args[0]);
				if (args[1] != null)
					mProgressDlg.setMessage(args[1]);
			}
				break;
			case MESSAGE_EXT_PROMPT: {
				
				String result = (String) msg.obj;
				Toast.makeText(PbContactListActivity.this, result,
						Toast.LENGTH_LONG).show();
			}
			break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
    };
    
    /**
     * Returns false if the menu info is not adapter info. getItem returns the adapter's cursor
     * already moved to the pressed row, so each case reads that row's columns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
              info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
          return false;
        }
        Cursor cursor = (Cursor)(getListAdapter().getItem(info.position));
        boolean retval = true;
        switch(item.getItemId()){
            case MENU_CONTEXT_SEND_MSG: {
            	if (cursor != null) {
            		Contact ct = RpmmsContactListManager.getContactByUID(this, 
                					cursor.getLong(cursor.getColumnIndex("_id")));
                	if (ct != null)
                		doChat(ct);
            		
            	}
            }
            break;
        	case MENU_CONTEXT_EDIT:{
                // Passes the row's uid here, while the New option passes -1 to the same starter.
                long uid = cursor.getLong(cursor.getColumnIndex("_id"));
                MsgContactEditActivity.StartEditActivityForResult(this, uid, null, null, null, -1);
            }
            break;
            case MENU_CONTEXT_DELETE:{
                // id is read when the menu item is chosen: the shared cursor may move to another
                // row before OK is pressed.
                final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                new AlertDialog.Builder(this)
                    .setTitle(cursor.getString(cursor.getColumnIndex("name")))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.menu_remove_contact)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A one-element array makes doDeleteMulti skip the selection snapshot,
                            // and the id is then removed by value from any selection.
                            long[] uids = new long[1];
                            uids[0] = id;
                            doDeleteMulti(uids);
                            mCheckedList.remove(id);
                        }})
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
              }            
            break;
            case MENU_CONTEXT_CALL:{
            	onMenuCall(cursor);
            }
            break;
            
            case MENU_CONTEXT_SEND_CONTACT_BY_IM:
            {
            	onMenuSendContactByIm(cursor);
            }
            break;
            
            case MENU_CONTEXT_SEND_CONTACT_BY_MAIL:
            {
            	onMenuSendContactByMail(cursor);
            	// Send-contact-by-mail and unknown ids return false instead of true.
            	retval = false;
            }
            break;
            
            case MENU_CONTEXT_SEND_MAIL: 
            {
            	onMenuSendMail(cursor);
            } 
            break;

            default:{
                retval = false;
            }
        }
        
        return retval;
    }

	/**
	 * False when there is no application object or the connection status is 205 or 206; every
	 * other status counts as logged in.
	 */
	private boolean isLogIn() {
		RpmmsApp rpmmsApp = RpmmsApp.getApplication(this);
		if (rpmmsApp == null) {
			return false;
		}

		int state = rpmmsApp.getConnectionStatus();
		if (state == 205
				|| state == 206) {
			return false;
		}

		return true;
	}
    
    /**
     * Returning true keeps the menu enabled; its items are built in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
	/**
	 * The menu is cleared and rebuilt on every opening, so the sync item's enabled state matches
	 * the login and overflow state at that moment.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		
		menu
				.add(0, MENU_OPTION_NEW, 0, R.string.menu_new)
				.setIcon(R.drawable.menu_built);
		menu.add(0, MENU_OPTION_DELETE, 0, R.string.delete).setIcon(
				R.drawable.menu_contact_delete);
		
		menu.add(0, MENU_OPTION_COPY, 0, R.string.menu_copy).setIcon(
				R.drawable.menu_copyfrom);
		menu.add(0, MENU_OPTION_COPY_TO, 0, R.string.menu_copy_to).setIcon(
				R.drawable.menu_copy_to);
	
		final SubMenu sub = menu
				.addSubMenu(
						0,
						MENU_OPTION_IMEX,
						0,
						getResources().getString(R.string.menu_import)
								+ "/"
								+ getResources().getString(R.string.menu_export))
				.setIcon(R.drawable.menu_import);

		sub.add(0, MENU_OPTION_IMPORT, 0, R.string.menu_import).setIcon(
				R.drawable.menu_import);
		sub.add(0, MENU_OPTION_EXPORT, 0, R.string.menu_export).setIcon(
				R.drawable.menu_export);
		// Sync is added only when the enterprise flag is off, and it is disabled while logged out
		// or while IsOverFlow is true.
		if (!AccountConfigEx.getEnterpriseFlag(this)) {
			MenuItem sync = menu.add(0, MENU_OPTION_SYNC, 0, R.string.menu_sync).setIcon(R.drawable.menu_sync);
			if (!isLogIn() || RpmmsApp.IsOverFlow()) {
				sync.setEnabled(false);
			}
		}

		
		return true;
	}

	/**
	 * Offers every device account plus a not-binding entry at index new_count, and saves the
	 * chosen label as the bound account even when it is the not-binding one. Example: with two
	 * accounts the items are [a0, a1, not_binding], and tapping index 2 calls
	 * doCopyFromPhone(null). With no accounts it copies unbound without asking.
	 */
	private void handleCopyFromPhone() {
		AccountManager am = AccountManager.get(this);
		final Account[] accounts = am.getAccounts();  
		final int new_count = accounts.length;
		if (new_count > 0) {
			final CharSequence[] items = new CharSequence[new_count + 1];
			for (int i = 0; i < new_count; i++) {
				items[i] = accounts[i].name;
			}
			
            items[new_count] = getResources().getString(R.string.not_binding);
            
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.menu_copyfrom)
					.setTitle(R.string.select_account)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SettingActivity.setSysContactBindAccount(PbContactListActivity.this, items[item].toString());
							
							if (item == new_count) {
								doCopyFromPhone(null);
							} else {
								doCopyFromPhone(accounts[item].name);
							}
						}
					}).show();
		} else {
			doCopyFromPhone(null);
		}
	}
	
	/**
	 * Checks the selection before showing any dialog. It follows the same account choice as
	 * copy-from, except that choosing not-binding asks for confirmation with binding_prompt before
	 * copying without an account.
	 */
	private void handleCopyToPhone() {
		if (mCheckedList == null || mCheckedList.size() == 0) {
			Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG)
					.show();
			return;
		}
		
		AccountManager am = AccountManager.get(this);
		final Account[] accounts = am.getAccounts();  
		final int new_count = accounts.length;
		if (new_count > 0) {
			final CharSequence[] items = new CharSequence[new_count + 1];
			for (int i = 0; i < new_count; i++) {
				items[i] = accounts[i].name;
			}
			
            items[new_count] = getResources().getString(R.string.not_binding);
            
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.menu_copy_to)
					.setTitle(R.string.select_account)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SettingActivity.setSysContactBindAccount(PbContactListActivity.this, items[item].toString());
							
							if (item == new_count) {
								new AlertDialog.Builder(
									PbContactListActivity.this).setIcon(
									R.drawable.menu_copy_to).setTitle(
									R.string.account_activity_alertdialog_title)
									.setMessage(
											getString(R.string.binding_prompt))
									.setPositiveButton(
											R.string.action_continue,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int item) {
													doCopyToPhone(null);
												}
											}).setNegativeButton(
											android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
							} else
								doCopyToPhone(accounts[item]);
						}
					}).show();
		} else {
			doCopyToPhone(null);
		}
	}

    /**
     * Every branch returns true, including the ones that only show a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case MENU_OPTION_NEW:
                MsgContactEditActivity.StartEditActivityForResult(this, -1, null, null, null, -1);
            break;

        case MENU_OPTION_DELETE:
			// The bulk delete uses doDeleteMulti(null), so the checked ids are read when OK is
			// pressed, not when the menu was opened.
			if(mCheckedList.size() > 0){
	            new AlertDialog.Builder(this)
	                .setTitle(R.string.softkey_delete)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(R.string.delete_mail_ornot)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	doDeleteMulti(null);
	                    }})
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).show();
			} else
		        Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();

            break;
        case MENU_OPTION_COPY:
        	handleCopyFromPhone();
        	break;
        case MENU_OPTION_COPY_TO:
			handleCopyToPhone();
        	break;
        case MENU_OPTION_IMPORT:
        	PbImportActivity.StartImportActivity(this);
        	break;
        case MENU_OPTION_EXPORT:
			if (mCheckedList.size() == 0) {
		        Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();
		        return true;
		    }
			
			// Copies the checked ids in check order into the array that the export screen
			// receives.
			long[] uids = new long[mCheckedList.size()];
			for (int i = 0; i < mCheckedList.size(); i++) {
				uids[i] = mCheckedList.get(i);
			}
			
			PbExportActivity.StartExportActivity(this, uids);
        	break;
        case MENU_OPTION_SYNC:
			PbSync.StartPbSync(this);
        	break;
        default:;
        }
        
        return true;
    }
	/**
	 * Static entry point that starts this screen from another activity.
	 */
	public static void StartPbContactListActivity(Activity activity) {
		activity.startActivity(new Intent(activity, PbContactListActivity.class));
	}
    
    // chating
    private void doChat(Contact ct) {
        // Collects the contact's mobile numbers: none does nothing, one goes straight through, and
        // several open a picker. The message setting then chooses between in-app chat and the
        // system SMS app.
        long uid = ct.getId();
        
        final String name = ct.getName();
        final CharSequence[] items = new CharSequence[ct.getMobileAddress().size()];
        for (int i = 0; i < ct.getMobileAddress().size(); i++) {
        	items[i] = ct.getMobileAddress().get(i).getFullName(); 
        }

        if (items.length == 0) {
        	
        } else if (items.length == 1) {
        	
        	if (SettingActivity.getEnbaleMsgSetting(this)) {
        		NewChatActivity.actionHandleNewChatActivity(this, this.mAccountId,uid, name, items[0].toString());
        	} else {
        		sendSms(items[0].toString(), null);
        	}
        	
        } else {
            new AlertDialog.Builder(this).setTitle(ct.getName())
                .setItems(items,
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int item) {
                              	if (SettingActivity.getEnbaleMsgSetting(PbContactListActivity.this)) {
                              		NewChatActivity.actionHandleNewChatActivity(PbContactListActivity.this, PbContactListActivity.this.mAccountId, uid, name, items[item].toString());
                              	} else {
                              		sendSms(items[item].toString(), null);
                              	}
                              }
                          }).show();
        }
    }
    
    /**
     * With a number, ACTION_SENDTO with an smsto URI opens a message addressed to it. Without one,
     * ACTION_VIEW with the mms-sms type opens messaging with no recipient. The body is attached
     * only when it is non-empty.
     */
    private void sendSms(String number, String text) {
    	Intent sms_intent = new Intent();
    	
    	if (number != null && number.length() > 0) {
    		sms_intent.setAction(Intent.ACTION_SENDTO);// 发送短信
    		sms_intent.setData(Uri.fromParts("smsto", number, null));
    	} else {
    		sms_intent.setAction(Intent.ACTION_VIEW);
    		sms_intent.setType("vnd.android-dir/mms-sms");    		
    	}
    	
    	if(text != null && text.length() > 0){
        	sms_intent.putExtra("sms_body", text);
        }
    	startActivity(sms_intent);    	
	}

    /**
     * ACTION_CALL dials at once instead of opening the dialer. One number is called directly, and
     * several are shown in a picker; each number is appended after "tel:" as it is stored.
     */
    private void onMenuCall(Cursor cursor) {
    	Contact ct = RpmmsContactListManager.getContactByUID(this, 
    					cursor.getLong(cursor.getColumnIndex("_id")));
        if (ct == null) {
        	return;
        }

        final CharSequence[] items = new CharSequence[ct.getMobileAddress().size()];
        for (int i = 0; i < ct.getMobileAddress().size(); i++) {
        	items[i] = ct.getMobileAddress().get(i).getFullName();
        }
        
        if (items.length == 0) {
        	
        } else if (items.length == 1) {
        	
    		Uri uri = Uri.parse("tel:" + items[0]);
    		Intent it = new Intent(Intent.ACTION_CALL, uri);
    		startActivity(it);
        	
        } else {
            new AlertDialog.Builder(this).setTitle(ct.getName())
                .setItems(items,
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int item) {
                            	  
                          		Uri uri = Uri.parse("tel:" + items[item]);
                        		Intent it = new Intent(Intent.ACTION_CALL, uri);
                        		startActivity(it);
                            	  
                              }
                          }).show();
        }
    }
    
    /**
     * Uses the same address list as the context menu. One address opens compose straight away.
     * Several open a multi-choice list that starts with none checked; OK sends "name<address>" for
     * each checked entry, and nothing happens if none are checked.
     */
    private void onMenuSendMail(Cursor cursor) {
    	Contact ct = RpmmsContactListManager.getContactByUID(this, 
    					cursor.getLong(cursor.getColumnIndex("_id")));
        if (ct == null) {
        	return;
        }
        
        final List<Address> rs = GetEmailList(ct);
        final CharSequence[] items = new CharSequence[rs.size()];
        final boolean[] choiceItems = new boolean[rs.size()];
        final String name = ct.getName();
        for (int i = 0; i < rs.size(); i++) {
        	items[i] = rs.get(i).getFullName();
        	choiceItems[i] = false;
        }

        if (items.length == 1) {
        	ArrayList<String> sendList = new ArrayList<String>();
        	sendList.add(name + "<" + items[0].toString() + ">");
        	MessageCompose.actionPrivateCompose(this, sendList, null,
					mAccountId);
        	
        } else if (items.length > 1) {
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_compose).setTitle(R.string.menu_send_mail)
            .setMultiChoiceItems(items, choiceItems,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        	choiceItems[which] = isChecked;
                        }
                    })
            .setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	ArrayList<String> sendList = new ArrayList<String>();
                             for (int i = 0; i < choiceItems.length; i++) {
                                 if (choiceItems[i]) {
                                	 sendList.add(name + "<" + items[i].toString() + ">");
                                 }
                             }
                             
                             if (sendList.size() > 0)
                            	 MessageCompose.actionPrivateCompose(PbContactListActivity.this, sendList, null, mAccountId);
                             
                        }
                    })
            .setNegativeButton(R.string.alert_dialog_cancel,                           
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
            .show();
        }
    }
    
    /**
     * Builds a readable text summary alongside number and email lists, exports a vCard to the root
     * of external storage or to the log's application path, and sends it to the mail composer as a
     * text/x-vcard stream. If the export returns no file name, nothing is sent.
     */
    private void onMenuSendContactByMail(Cursor cursor)
    {
    	Contact ct = RpmmsContactListManager.getContactByUID(this, 
    					cursor.getLong(cursor.getColumnIndex("_id")));
        if (ct == null) {
        	return;
        }
        
        Vector<String> emails = new Vector<String>();
        Vector<String> mobiles = new Vector<String>();
        final StringBuilder sb = new StringBuilder();
        
        sb.append(getResources().getString(R.string.edit_name) + ": " + ct.getName() + "\n");
        for (int i = 0; i < ct.getMobileAddress().size(); i++)
        {
        	sb.append(getResources().getString(R.string.edit_number) + ": " + ct.getMobileAddress().get(i).getFullName() + "\n");
        	mobiles.add(ct.getMobileAddress().get(i).getFullName());
        }
        
        for (int i = 0; i < ct.getEmailAddress().size(); i++)
        {
        	sb.append(getResources().getString(R.string.edit_mail) + ": " + ct.getEmailAddress().get(i).getFullName() + "\n");
        	emails.add(ct.getEmailAddress().get(i).getFullName());
        }
        
        
        
        VCard vc = VCard.newInstance();
        
        
        String path;
        if (hasStorage()) 
        	path = Environment.getExternalStorageDirectory().toString() + "/";
        else
        	path = RpmmsLog.getAppPath();
		
        String fileName = vc.exportVCF(emails, mobiles, ct.getName(), path);
        
    	Intent it = new Intent(this, MessageCompose.class);

        if (fileName != null)
        {
	        Uri u = Uri.fromFile(new File(fileName));
            it.setAction(android.content.Intent.ACTION_SEND);
            it.setType("text/x-vcard");
            it.putExtra(Intent.EXTRA_STREAM, u);
            it.putExtra(Intent.EXTRA_SUBJECT, ct.getName());
            it.putExtra(Intent.EXTRA_TEXT, sb.toString());
            startActivity(it);
        }
    }   
    
    /**
     * Sends the same text summary as the mail variant but without a file, either in the app's
     * send-message screen or as the body of an SMS with no recipient, depending on the message
     * setting.
     */
    private void onMenuSendContactByIm(Cursor cursor)
    {
    	Contact ct = RpmmsContactListManager.getContactByUID(this, 
    					cursor.getLong(cursor.getColumnIndex("_id")));
        if (ct == null) {
        	return;
        }
        
        final StringBuilder sb = new StringBuilder();
        
        sb.append(getResources().getString(R.string.edit_name) + ": " + ct.getName() + "\n");
        for (int i = 0; i < ct.getMobileAddress().size(); i++)
        {
        	sb.append(getResources().getString(R.string.edit_number) + ": " + ct.getMobileAddress().get(i).getFullName() + "\n");
        }
        
        for (int i = 0; i < ct.getEmailAddress().size(); i++)
        {
        	sb.append(getResources().getString(R.string.edit_mail) + ": " + ct.getEmailAddress().get(i).getFullName() + "\n");
        }
        
		if (SettingActivity.getEnbaleMsgSetting(this)) {
			SendMessageActivity.actionHandleSendMessageActivity(this, null, sb.toString());
		} else {
			sendSms(null, sb.toString());
		}
        
    }
    
    /**
     * Re-checks the prompt against the current cursor and search text whenever the screen comes
     * back to the front.
     */
    @Override
    protected void onResume() {    	
        super.onResume();
        CheckShowPrompt(mCursor);
    }    

}
