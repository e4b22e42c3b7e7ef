/*
 * Defines the contract of the "rpmms" content provider: its authority, database file name and
 * version, and one column-name interface plus one final constants class per table. Each table
 * class implements BaseColumns, so it also inherits _ID and _COUNT, and adds its content URIs,
 * cursor MIME types, table name and integer codes. Callers build queries, selections and sort
 * orders from these strings. Nothing here checks them against a real schema, so each name must
 * agree with the SQL that creates the tables.
 */
package com.netease.rpmms.im.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class rpmms {
    public static final String AUTHORITY = "rpmms"; 
    public static final String RAWQUERY = "rawquery";
    public static final Uri CONTENT_URI_RAW = Uri.parse("content://" + AUTHORITY + "/" + RAWQUERY);

    /**
     * Kept next to DATABASE_NAME as the stored schema number. The table and column strings below
     * are fixed literals, so renaming one changes the SQL identifier for every caller at once.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "rpmms.db";
     
    /**
     * Column names of the contact table. BELONGTOACCOUNT repeats as the same string in several
     * tables below, so one account filter can be reused across them.
     */
    public interface ContactColumns{
        String NAME = "name";
        String PINYIN = "pinyin";
        String FIRSTLETTER = "firstletter";
        String MOBILEDEFAULT = "mobiledefault";
        String MOBILEHOTSPOT = "mobilehotspot";
        String EMAILHOTSPOT = "emailhotspot";
        String VERSION = "version";
        String SERVERUID = "serveruid";
        String VALID = "valid";
        String UNREADCOUNT = "unreadcount";
        String CHATTINGMOBILE = "chattingmobile";
        String ISLOG = "islog";
        String BELONGTOACCOUNT = "belongtoaccount";
    };

    /**
     * The private constructor blocks instantiation, so the class serves only as a namespace of
     * constants. CONTENT_URI_LIMIT is the contact path with an extra /limit segment.
     */
    public static final class Contact implements BaseColumns,ContactColumns{
        private Contact(){};

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact");        
        public static final Uri CONTENT_URI_LIMIT = Uri.parse("content://" + AUTHORITY + "/contact/limit");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/contact";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/contact";  
        public static final String TABLE_NAME = "contact";
        public static final int CONTACT_STATUS_VALID = 1;
        public static final int CONTACT_STATUS_INVALID = 0;
        /**
         * Expands to "name ASC", a bare ORDER BY fragment that can be passed as a sortOrder
         * argument.
         */
        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
        /**
         * Registered is 0 and not registered is 1, the reverse of the status pair above where 1
         * means valid. A flag that reads 1 therefore has opposite meanings in the two pairs.
         */
        public static final int CONTACT_RPMMS_REGISTERED=0;
        public static final int CONTACT_RPMMS_NOT_REGISTERED = 1;
    }
    
    public interface MobileColumns{
        String MOBILE = "mobile";
        String STATE = "state";
        String BLOCK = "block";
        String BELONGTOCONTACT = "belongtocontact";     
    }
    
    /**
     * Constants for the mobile table. Rows point back to their owner through BELONGTOCONTACT.
     */
    public static final class Mobile implements BaseColumns,MobileColumns{
        private Mobile(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mobile");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/mobile";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/mobile";   
        public static final String TABLE_NAME = "mobile";
        /**
         * The three states are distinct powers of two, so they can be combined with | and tested
         * with &. For example, 1 | 4 = 5 holds STATE_IM and STATE_PC, and 5 & 2 = 0 shows
         * STATE_WEB is absent.
         */
        public static final int STATE_IM = 1;
        public static final int STATE_WEB = 2;
        public static final int STATE_PC = 4;
    }
    
    public interface EmailColumns{
        String EMAIL = "email";
        /**
         * Same column string as MobileColumns.BELONGTOCONTACT, so a join or a shared helper can
         * use either constant.
         */
        String BELONGTOCONTACT = "belongtocontact";
        String BLOCK = "block";
    }
    
    public static final class Email implements BaseColumns,EmailColumns{
        private Email(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/email");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/email";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/email";   
        public static final String TABLE_NAME = "email";
    }
    
    /**
     * Shares name, pinyin, firstletter and belongtoaccount with ContactColumns but describes its
     * own table. Here mobiles and emails are columns on the row rather than separate tables.
     */
    public interface Contact163Columns{
        String NAME = "name";
        String PINYIN = "pinyin";
        String FIRSTLETTER = "firstletter";
        String EMAIL = "email";
        String MOBILES = "mobiles";
        String EMAILS = "emails";
        String BELONGTOACCOUNT = "belongtoaccount";
    }
    
    public static final class Contact163 implements BaseColumns,Contact163Columns{
        private Contact163(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact163");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/contact163";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/contact163";   
        public static final String TABLE_NAME = "contact163";
    }
    
    
    public interface ImColumns{
        String USERNAME = "username";
        String PEERNAME = "peername";
        String PEERNUMBER = "peernumber";
        /**
         * Holds MSG_ORIENT_RECEIVE (0) or MSG_ORIENT_SEND (1) from Im.
         */
        String ORIENT = "orient";//send,receive
        String TIMESTAMP = "timestamp";
        String MSG="msg";
        String CONTENTTYPE="contenttype";
        String TRANSPORT="transport";
        String SESSIONID="sessionid";
        String READ = "read";
        String TRASH = "trash";
        String SMSID = "smsid";
    }

    public static final class Im implements BaseColumns,ImColumns{
        private Im(){};

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/im");
        public static final Uri CONTENT_URI_JOIN_FILTER = Uri.parse("content://" + AUTHORITY + "/im/filter");        
        public static final Uri CONTENT_URI_LIMIT = Uri.parse("content://" + AUTHORITY + "/im/limit");        
        public static final Uri CONTENT_URI_GROUP = Uri.parse("content://" + AUTHORITY + "/im/group");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/im";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/im";
        public static final String TABLE_NAME = "im";
        /**
         * A FROM clause rather than a plain table name. The LEFT OUTER JOIN keeps every im row,
         * and im_filter columns come back NULL when no filter row matches both peernumber and
         * peername. Because both tables have those two columns, an unqualified peernumber or
         * peername in a query on this join is ambiguous to SQLite, so it must be prefixed with im.
         * or im_filter.
         */
        public static final String TABLE_NAME_JOIN_FILTER = "im LEFT OUTER JOIN im_filter ON (im.peernumber = im_filter.peernumber AND im.peername = im_filter.peername)";
        public static final String IMFILTER_ID="imfilter_id";
        public static final String IMFILTER_PEERNUMBER="imfilter_peernumber";
        public static final String IMFILTER_PEERNAME="imfilter_peername";
        public static final String IMFILTER_STATUS="imfilter_status";
        /**
         * DEFAULT_SORT_ORDER lists the newest timestamp first. LATEST_SORT_ORDER, on the next
         * line, lists the oldest first.
         */
        public static final String DEFAULT_SORT_ORDER = TIMESTAMP + " DESC";
        public static final String LATEST_SORT_ORDER = TIMESTAMP + " ASC";        

        public static final int MSG_ORIENT_RECEIVE=0;
        public static final int MSG_ORIENT_SEND=1;

        /**
         * Values for the READ column: 0 is unread and 1 is read.
         */
        public static final int MSG_STATUS_UNREAD=0;
        public static final int MSG_STATUS_READED=1;
        
        public static final int MSG_TYPE_TEXT=1;
        public static final int MSG_TYPE_FILE=2;
        public static final int MSG_TYPE_AUDIO=3;
        public static final int MSG_TYPE_VIDEO=4;
        
        /**
         * Transport codes 0 to 4 are sequential rather than bits, so a column holds exactly one of
         * them.
         */
        public static final int MSG_TRANS_RPMMS=0;
        public static final int MSG_TRANS_SMS=1;
        public static final int MSG_TRANS_FAILED=2;
        public static final int MSG_SYSSMS_PENDING=3;
        public static final int MSG_SYSSMS_COMPLETE=4;
        
        
        /**
         * Permission values are single bits (1, 2, 4, 8) and can be combined. For example, 0x2 |
         * 0x8 = 0xA marks general and favorite, and (0xA & 0x1) == 0 shows trash is not set.
         */
        public static final int MSG_PERMIT_TRASH=0x1;
        public static final int MSG_PERMIT_GENERAL=0x2;
        public static final int MSG_PERMIT_SYSTEM=0x4;
        public static final int MSG_PERMIT_FAVORITE=0x8;
    }

     
    public interface BlacklistColumns{
        String OP = "op";
        String MOBILE = "mobile";
        String BELONGTOACCOUNT = "belongtoaccount";     
    }
    
    public static final class Blacklist implements BaseColumns,BlacklistColumns{
        private Blacklist(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/blacklist";        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/blacklist";   
        public static final String TABLE_NAME = "blacklist";
    }

    
    public interface PropertyColumns{
        String NAME = "name";
        String VALUE = "value";
        String BELONGTOACCOUNT = "belongtoaccount";     
    }
    
    /**
     * Name and value pairs per account. VALUE is a single text column, so callers convert numbers
     * themselves.
     */
    public static final class Property implements BaseColumns,PropertyColumns{
        private Property(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/property");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/property";        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/property";
        public static final String TABLE_NAME = "property";
    }
    
    public interface PreviewColumns{
        String TIMESTAMP = "timestamp";
        String URI = "uri";
        String BELONGTOMESSAGE = "belongtomessage";     
        String BELONGTOACCOUNT = "belongtoaccount";     
        String BELONGTOATTACH = "belongtoattach";     
    }
    
    public static final class Preview implements BaseColumns,PreviewColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preview");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/preview";        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/preview";
        public static final String TABLE_NAME = "preview";
        /**
         * A compile-time constant, so any branch that tests it is fixed when the code is compiled.
         */
        public static final boolean PREVIEW_CACHE = true;
        /**
         * Has both a leading and a trailing slash, so it can be appended to a root directory path
         * and followed directly by a file name.
         */
        public static final String SD_CACHE_DIRECTORY = "/cache/preview/";        
        private Preview(){};

    }
    
    /**
     * LASTLOGINSTATE and KEEPSIGNEDIN map to underscored column strings that differ from the
     * constant names. Use the constants rather than retyping the strings.
     */
    public interface MmaccountColumns{
        String NAME = "name";
        String USERNAME = "username";
        String PW = "pw";
        String PROVIDER = "provider";
        String LASTLOGINSTATE = "last_login_state";
        String ACTIVE = "active";
        String LOCKED = "locked";
        String KEEPSIGNEDIN = "keep_signed_in";
    }
    
    /**
     * Constants for the account table. CONTENT_URI ends in /mmaccount, matching TABLE_NAME.
     */
    public static final class Mmaccount implements BaseColumns,MmaccountColumns{
        private Mmaccount(){};
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mmaccount");        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/mmaccount";        
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/mmaccount";   
        public static final String TABLE_NAME = "mmaccount";
    }
}
