/*
 * Bridges the rpmms provider and the contact server. GetPbContact builds a raw SQL query for the
 * contact list screen, and getContacts and readContacts turn contact rows, with their mobile and
 * email rows, into Contact objects. sync uploads the rows marked changed, then reads the server's
 * answer and writes it back through ContactDBTransaction. DoContactSyncAuto runs sync on a new
 * thread while signed in, and PbSync runs it on demand. sync is synchronized on the class, so two
 * runs never interleave.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone book out of the rpmms provider.
 */
public class ContactDB {
	/**
	 * The list's cursor: the account's valid contacts with _id, name, pinyin, state (non-zero when
	 * a number of the contact is registered) and blackbelong (non-zero when a number of the
	 * contact is on the account's blacklist), sorted by pinyin. A search key matches the name,
	 * the pinyin, the first letters or a number. onlyRegistered and noBlacklisted narrow the list
	 * to registered contacts and to contacts off the blacklist.
	 */
	public static Cursor GetPbContact(Context context, String searchKey, long accountId,
			boolean onlyRegistered, boolean noBlacklisted) {
		// The counts are computed in a subquery, so the outer query can filter on the state and
		// blackbelong columns by name.
		StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT c._id AS _id, c.name AS name, c.pinyin AS pinyin,"
				+ " (SELECT COUNT(*) FROM mobile m WHERE m.belongtocontact = c._id AND m.state <> 0) AS state,"
				+ " (SELECT COUNT(*) FROM mobile m, blacklist b WHERE m.belongtocontact = c._id"
				+ " AND b.mobile = m.mobile AND b.belongtoaccount = c.belongtoaccount) AS blackbelong"
				+ " FROM contact c WHERE c.belongtoaccount = ? AND c.valid = 1");
		List<String> args = new ArrayList<String>();
		// The account id binds the first "?"; the search values follow in the same order as their
		// placeholders in the SQL.
		args.add(String.valueOf(accountId));
		if (searchKey != null && searchKey.length() > 0) {
			sql.append(" AND (c.name LIKE ? OR c.pinyin LIKE ? OR c.firstletter LIKE ?"
					+ " OR EXISTS (SELECT 1 FROM mobile m WHERE m.belongtocontact = c._id AND m.mobile LIKE ?))");
			// The key matches anywhere, e.g. "zh" becomes "%zh%", bound four times: for the name,
			// the pinyin, the first letters and a number.
			String like = "%" + searchKey + "%";
			for (int i = 0; i < 4; i++) {
				args.add(like);
			}
		}
		sql.append(")");
		if (onlyRegistered) {
			sql.append(" WHERE state > 0");
		}
		if (noBlacklisted) {
			// The connective depends on whether a WHERE is already there. Both flags give " WHERE
			// state > 0 AND blackbelong = 0", while noBlacklisted alone gives " WHERE blackbelong
			// = 0".
			sql.append(onlyRegistered ? " AND" : " WHERE").append(" blackbelong = 0");
		}
		sql.append(" ORDER BY pinyin");
		// The whole statement goes to the raw URI as the selection, with no projection or sort
		// order of its own.
		return context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sql.toString(),
				args.toArray(new String[args.size()]), null);
	}

	/**
	 * The valid contacts that the selection on the contact table picks, with their numbers and
	 * emails; type 1, as read from the contact table.
	 */
	public static List<Contact> getContacts(Context context, String selection, String[] args) {
		// The caller's selection is parenthesised so that an OR inside it cannot bypass the valid
		// test, e.g. "a = 1 OR b = 2" becomes "valid = 1 AND (a = 1 OR b = 2)".
		return readContacts(context, "valid = 1 AND (" + selection + ")", args);
	}

	/** The contacts that the selection picks, valid or not. */
	private static List<Contact> readContacts(Context context, String selection, String[] args) {
		ContentResolver cr = context.getContentResolver();
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = cr.query(rpmms.Contact.CONTENT_URI, null, selection, args, null);
		while (c.moveToNext()) {
			Contact ct = new Contact();
			ct.setType(Contact.TYPE_PHONEBOOK);
			ct.setId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact._ID)));
			ct.setName(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.NAME)));
			ct.setPinyin(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.PINYIN)));
			ct.setFirstLetter(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.FIRSTLETTER)));
			ct.setServerId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.SERVERUID)));
			ct.setVersion(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.VERSION)));
			ct.setMobileHotspot(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.MOBILEHOTSPOT)));
			ct.setEmailHotspot(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.EMAILHOTSPOT)));
			ct.setIsLog(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.ISLOG)) != 0);
			// Any value other than CONTACT_STATUS_VALID reads as not valid.
			ct.setValid(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.VALID)) == rpmms.Contact.CONTACT_STATUS_VALID);
			ct.setAccountId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.BELONGTOACCOUNT)));
			String[] id = { String.valueOf(ct.getId()) };
			// Each contact costs two more queries, one for numbers and one for emails. Both are
			// ordered by row id, so the lists keep the order in which the rows were written.
			Cursor m = cr.query(rpmms.Mobile.CONTENT_URI, null, rpmms.Mobile.BELONGTOCONTACT + " = ?", id, rpmms.Mobile._ID);
			while (m.moveToNext()) {
				// The stored state is cut down to a byte for the Address.
				ct.addMobileAddress(m.getString(m.getColumnIndexOrThrow(rpmms.Mobile.MOBILE)),
						(byte) m.getInt(m.getColumnIndexOrThrow(rpmms.Mobile.STATE)));
			}
			m.close();
			Cursor e = cr.query(rpmms.Email.CONTENT_URI, null, rpmms.Email.BELONGTOCONTACT + " = ?", id, rpmms.Email._ID);
			while (e.moveToNext()) {
				ct.addEmailAddress(e.getString(e.getColumnIndexOrThrow(rpmms.Email.EMAIL)));
			}
			e.close();
			contacts.add(ct);
		}
		c.close();
		return contacts;
	}

	/**
	 * Syncs the phone book with the contact server in the background while signed in.
	 */
	public static void DoContactSyncAuto(final Context context) {
		int state = RpmmsApp.getApplication(context).getConnectionStatus();
		// Returns at once for the two signed-out states that RpmmsApp keeps.
		if (state == 205 || state == 206) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					sync(context);
				} catch (IOException e) {
					// A failure here is only logged, and nothing is shown to the user.
					RpmmsLog.log("contact sync failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * URL-encodes each address and joins them with commas, so a comma inside an address becomes
	 * "%2C" and cannot split it when sync decodes the answer. An empty list gives "".
	 */
	private static String encode(List<Address> addresses) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Address a : addresses) {
			sb.append(sb.length() > 0 ? "," : "").append(URLEncoder.encode(a.getFullName(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * One exchange with the contact server (SettingActivity.getContactServer): the changed
	 * contacts go up (new and edited ones, and deleted ones that the server has), and the
	 * account's contacts come back. The sent ones record their server ids and versions and are no
	 * longer changed, the deleted rows are dropped, and the server's contacts that the phone book
	 * lacks, or holds in an older version and has not changed, are written. Returns { sent,
	 * received }.
	 */
	public static synchronized int[] sync(Context context) throws IOException {
		long accountId = RpmmsApp.getApplication(context).getAccountId();
		String[] account = { String.valueOf(accountId) };
		ContentResolver cr = context.getContentResolver();
		// Changed rows of the account, deleted ones included, because readContacts does not filter
		// on valid.
		List<Contact> changed = readContacts(context, "belongtoaccount = ? AND islog = 1", account);
		StringBuilder request = new StringBuilder();
		int sent = 0;
		for (Contact ct : changed) {
			// A deleted contact that never reached the server (server id 0 or -1) is not sent, but
			// it is still dropped locally after the exchange.
			if (ct.isValid() || ct.getServerId() > 0) {
				sent++;
				// One tab-separated line per contact: local id, server id, version, 1 if deleted
				// else 0, the encoded name, the numbers and the emails.
				request.append(ct.getId()).append('\t').append(ct.getServerId()).append('\t').append(ct.getVersion())
						.append('\t').append(ct.isValid() ? 0 : 1).append('\t').append(URLEncoder.encode(ct.getName(), "UTF-8"))
						.append('\t').append(encode(ct.getMobileAddress())).append('\t').append(encode(ct.getEmailAddress())).append('\n');
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(SettingActivity.getContactServer(context)
				+ "?account=" + accountId).openConnection();
		// Timeouts are in milliseconds, 5 seconds to connect and 10 to read; a timeout throws an
		// IOException before any local change is made.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		List<String> answer = new ArrayList<String>();
		try {
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				answer.add(line);
			}
			in.close();
		} finally {
			// Runs on failure too; the IOException then propagates with the phone book untouched.
			conn.disconnect();
		}

		// Deleted rows are removed only after the exchange has succeeded, numbers and emails first
		// and then the contact row.
		for (Contact ct : changed) {
			if (!ct.isValid()) {
				String[] id = { String.valueOf(ct.getId()) };
				cr.delete(rpmms.Mobile.CONTENT_URI, rpmms.Mobile.BELONGTOCONTACT + " = ?", id);
				cr.delete(rpmms.Email.CONTENT_URI, rpmms.Email.BELONGTOCONTACT + " = ?", id);
				cr.delete(rpmms.Contact.CONTENT_URI, rpmms.Contact._ID + " = ?", id);
			}
		}
		Map<Long, Contact> local = new HashMap<Long, Contact>();
		// Keyed by server id, so each answer line can find its local copy; only valid rows are
		// read.
		for (Contact ct : getContacts(context, "belongtoaccount = ?", account)) {
			local.put(ct.getServerId(), ct);
		}
		List<Contact> append = new ArrayList<Contact>();
		List<Contact> modify = new ArrayList<Contact>();
		for (String line : answer) {
			// The -1 limit keeps trailing empty fields, so a contact without emails still has f[5]
			// as "" instead of the array coming up short.
			String[] f = line.split("\t", -1);
			long serverId = Long.parseLong(f[0]);
			long version = Long.parseLong(f[1]);
			long clientId = Long.parseLong(f[2]);
			// A positive client id answers a contact this phone sent: its row takes the server id
			// and version, and its changed mark is cleared.
			if (clientId > 0) {
				ContentValues v = new ContentValues();
				v.put(rpmms.Contact.SERVERUID, serverId);
				v.put(rpmms.Contact.VERSION, version);
				v.put(rpmms.Contact.ISLOG, 0);
				cr.update(ContentUris.withAppendedId(rpmms.Contact.CONTENT_URI, clientId), v, null, null);
				continue;
			}
			Contact ct = local.get(serverId);
			// The local copy wins when it is marked changed or is at least as new, e.g. local
			// version 5 is kept against server 5 and overwritten by server 6.
			if (ct != null && (ct.isLog() || ct.getVersion() >= version)) {
				continue;
			}
			if (ct == null) {
				ct = new Contact();
				ct.setServerId(serverId);
				append.add(ct);
			} else {
				// An outdated copy is rebuilt from the server's fields, so its old numbers and
				// emails are dropped first.
				ct.getMobileAddress().clear();
				ct.getEmailAddress().clear();
				modify.add(ct);
			}
			ct.setName(URLDecoder.decode(f[3], "UTF-8"));
			// The pinyin is recomputed from the decoded name rather than taken from the server.
			String[] pinyin = PinYin1.getInstance().getPinYin(ct.getName());
			ct.setPinyin(pinyin[0]);
			ct.setFirstLetter(pinyin[1]);
			ct.setVersion(version);
			ct.setIsLog(false);
			// "".split(",") yields one empty piece, which the length check skips, so an empty
			// field adds nothing. Numbers from the server start with state 0.
			for (String mobile : f[4].split(",")) {
				if (mobile.length() > 0) {
					ct.addMobileAddress(URLDecoder.decode(mobile, "UTF-8"), (byte) 0);
				}
			}
			for (String email : f[5].split(",")) {
				if (email.length() > 0) {
					ct.addEmailAddress(URLDecoder.decode(email, "UTF-8"));
				}
			}
		}
		// New server contacts go in as appends and outdated copies as modifies. A failed write
		// becomes an IOException, so PbSync reports it as a sync error.
		if (!ContactDBTransaction.applyBatchContact(context, append, modify, null, accountId)) {
			throw new IOException("the server's contacts could not be written");
		}
		// The received count covers both new and updated contacts, e.g. two appended and one
		// modified give 3.
		return new int[] { sent, append.size() + modify.size() };
	}
}
