/*
 * Defines and migrates the app's local SQLCipher-encrypted SQLite schema through one shared helper
 * object. Callers get that object from getInstance and then open the database through the
 * inherited SQLCipher getters, which take the passphrase; the helper holds none. On first open of
 * a file with no stored version, the library calls onCreate, which builds twelve empty tables.
 * When the stored version is lower than DATABASE_VERSION, it calls onUpgrade instead, which drops
 * and recreates those same twelve tables with identical columns. Every upgrade therefore leaves
 * the app with empty tables.
 */
package app.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends SQLCipher's open helper, so version checks, the onCreate or onUpgrade dispatch, and
 * storing the new version are done by the library when a database is first opened, not by this
 * class.
 */
public class RsmaDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The on-disk file name inside the app's database directory; changing it makes the app open a
	 * new, empty file and leaves the old one in place.
	 */
	private static final String DATABASE_NAME = "RSMA_DB";
	/**
	 * Raising this number makes the next open on an existing install run onUpgrade. For example, a
	 * file stored at 23 opened with 24 calls onUpgrade(db, 23, 24), which wipes and rebuilds all
	 * tables. Any schema change must bump it, or existing installs keep their old columns.
	 */
	private static final int DATABASE_VERSION = 24;

	/**
	 * Lazily filled by getInstance and then reused for the life of the process, so every caller
	 * shares one helper and one underlying connection.
	 */
	private static RsmaDatabaseHelper instance = null;

	/**
	 * Only the context from the first call is used to build the helper; the contexts passed on
	 * later calls are ignored once instance is set.
	 */
	public static RsmaDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new RsmaDatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Private so that getInstance stays the only way to obtain a helper.
	 */
	private RsmaDatabaseHelper(final Context context) {
		// The null factory argument selects the library's default cursor factory. Opening is
		// deferred until a getter is called, so no table is created here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, for a database file that has no stored version yet, such as a fresh install or
	 * one whose file was deleted. Columns named fk_ are plain TEXT or integer with no REFERENCES
	 * constraint, so nothing enforces links between tables; callers must keep them consistent.
	 * Prices, limits and most dates are stored as TEXT, so converting them is left to readers and
	 * writers. Every column list here must match its twin in onUpgrade, because fresh installs and
	 * upgraded installs take different paths to the same schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Table definition for User
		db.execSQL("CREATE TABLE user_data"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "password TEXT,"
				+ "token TEXT,"
				+ "lastSyncDate TEXT,"
				+ "auid TEXT,"
				+ "permissions Integer,"
				+ "priceFormat integer,"
				+ "sipFormat integer,"
				+ "volumeFormat integer,"
				+ "cultureFormat TEXT,"
				+ "cultureLang TEXT,"
				+ "cultureName TEXT,"
				+ "isPushEnabled INTEGER,"
				+ "PreFillCompetitorPriceFields INTEGER,"
				+ "ShowFuelProductNames INTEGER,"
				+ "showExceptionalHour INTEGER,"
				+ "masterDataChangedDate TEXT,"
				+ "key TEXT,"
				+ "refreshToken TEXT,"
				+ "canShowExportStatus INTEGER,"
				+ "cultureDesc TEXT" + ")");

		// Table definition for own Site
		db.execSQL("CREATE TABLE shell_site"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_username TEXT,"
				+ "siteId TEXT,"
				+ "shipto TEXT,"
				+ "name TEXT,"
				+ "brand TEXT,"
				+ "city TEXT,"
				+ "country TEXT,"
				+ "status TEXT,"
				+ "street TEXT,"
				+ "zipcode TEXT,"
				+ "isTradingHours Integer,"
				+ "isVerified Integer,"
				+ "isNotificationEnabled Integer,"
				+ "lastUpdatedDate TEXT,"
				+ "masterDataChangedFlag Integer,"
				+ "masterDataChangedDate TEXT,"
				+ "currency TEXT,"
				+ "permission integer,"
				+ "unitOfPrice TEXT" + ")");
		
		// Table definition for Competitor Site
		db.execSQL("CREATE TABLE competitor_site"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "compId TEXT,"
				+ "shipto TEXT,"
				+ "name TEXT,"
				+ "brand TEXT,"
				+ "city TEXT,"
				+ "country TEXT,"
				+ "status TEXT,"
				+ "street TEXT,"
				+ "zipcode TEXT,"
				+ "currency TEXT,"
				+ "isVerified Integer,"
				+ "masterDataChangedFlag Integer," 
				+ "masterDataChangedDate TEXT," 
				+ "lastUpdatedDate TEXT,"
				+ "unitOfPrice TEXT" + ")");

		// Table definition for Competitor Product
		db.execSQL("CREATE TABLE competitor_product"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "prodId TEXT,"
				+ "name TEXT,"
				+ "isMandatory integer,"
				+ "maxPrice TEXT,"
				+ "minPrice TEXT,"
				+ "sortOrder integer,"
				+ "futureDataLimit TEXT,"
				+ "pastDataLimit TEXT,"
				+ "productPrice TEXT,"
				+ "proCode TEXT,"
				+ "unitOfMeasurement TEXT" + ")");

		// Table definition for SMA Prices
		db.execSQL("CREATE TABLE sma_prices"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "shipto TEXT,"
				+ "productId TEXT,"
				+ "price TEXT,"
				+ "key TEXT,"
				+ "validFrom TEXT,"
				+ "type TEXT" + ")");
		
		// Table definition for SMA Saved Prices
		db.execSQL("CREATE TABLE sma_saved_prices"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "shipto TEXT,"
				+ "productId TEXT,"
				+ "price TEXT,"
				+ "key TEXT,"
				+ "validFrom TEXT,"
				+ "type TEXT" + ")");

		// Table definition for Preferences
		db.execSQL("CREATE TABLE notification_prefernces"
				+ " ( _id integer primary key autoincrement ,"
				+ "USERNAME TEXT,"
				+ "site_shipto TEXT,"
				+ "site_name TEXT,"
				+ "type TEXT,"
				+ "isEnabled INTEGER"
				+ " )");

		// Table definition for Notification Message
		db.execSQL("CREATE TABLE notification_MSG"
				+ " ( _id integer primary key autoincrement ,"
				+ "USERNAME TEXT,"
				+ "pn_Msg TEXT,"
				+ "type TEXT,"
				+ "TimeStamp INTEGER,"
				+ "isRead INTEGER"
				+ " )");
		
		// Table definition for Vmife
		db.execSQL("CREATE TABLE vmife"
				+ " ( _id integer primary key autoincrement ,"
				+ "site_id TEXT,"
				+ "site_name TEXT,"
				+ "tank_id TEXT,"
				+ "volume TEXT,"
				+ "order_id TEXT,"
				+ "product_name TEXT,"
				+ "reason_code TEXT,"
				+ "timestamp INTEGER,"
				+ "avg_daily_sales TEXT,"
				+ "country_code TEXT,"
				+ "event_finish_timestamp INTEGER,"
				+ "accepted_comments TEXT,"
				+ "accepted_by TEXT,"
				+ "accepted_date INTEGER,"
				+ "product_code TEXT,"
				+ "logged_date INTEGER,"
				+ "logged_by TEXT,"
				+ "other_information TEXT,"
				+ "capacity_volume TEXT,"
				+ "source_system_code TEXT,"
				+ "event_status_timestamp INTEGER,"
				+ "type TEXT"
				+ " )");
	
		
		// Table definition for Product
		db.execSQL("CREATE TABLE product"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "fk_key TEXT,"
				+ "productCode TEXT,"
				+ "name TEXT,"
				+ "isMandatory integer,"
				+ "maxPrice TEXT,"
				+ "minPrice TEXT,"
				+ "sortOrder integer,"
				+ "futureDataLimit TEXT,"
				+ "pastDataLimit TEXT,"
				+ "unitOfMeasurement TEXT" + ")");
		
		// Table definition for Priceline
		db.execSQL("CREATE TABLE priceline"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "fk_key TEXT,"
				+ "fk_type integer,"
				+ "valid_at TEXT,"
				+ "sellprice_key TEXT,"
				+ "sellprice_product_code TEXT,"
				+ "sellprice_product_price TEXT" + ")");
		
		// Table definition for Feedback 
		db.execSQL("CREATE TABLE feedback ( "
				+ "_id" 
				+ " Integer primary key autoincrement ,"
				+ "consumer_fb_id TEXT,"
				+ "fb_site_id TEXT,"
				+ "additional_notes TEXT,"
				+ "fb_closure_date Integer,"
				+ "fb_creation_date Integer,"
				+ "contact_person_email TEXT,"
				+ "contact_person_first_name TEXT,"
				+ "contact_person_last_name TEXT,"
				+ "fb_root_cause TEXT,"
				+ "sl1_code TEXT,"
				+ "sl1_open_count Integer,"
				+ "sl1_closed_count Integer,"
				+ "sl2_code TEXT,"
				+ "fb_type_id TEXT,"
				+ "Overflow_Comment_flag integer,"
				+ "fb_status TEXT)");
	}

	/**
	 * Ignores oldVersion and newVersion, so a jump of one version or of several takes the same
	 * path. Each table is dropped and recreated, which deletes every stored row, including those
	 * in user_data. Once this returns, the library records DATABASE_VERSION as the stored version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop must come before each CREATE TABLE, because those statements have no IF NOT
		// EXISTS and would fail on a table that is still present. IF EXISTS lets the drop succeed
		// even when an older schema lacked the table.
		db.execSQL("DROP TABLE IF EXISTS user_data");
		// Table definition for User
		db.execSQL("CREATE TABLE user_data"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "password TEXT,"
				+ "token TEXT,"
				+ "lastSyncDate TEXT,"
				+ "auid TEXT,"
				+ "permissions Integer,"
				+ "priceFormat integer,"
				+ "sipFormat integer,"
				+ "volumeFormat integer,"
				+ "cultureFormat TEXT,"
				+ "cultureLang TEXT,"
				+ "cultureName TEXT,"
				+ "isPushEnabled INTEGER,"
				+ "PreFillCompetitorPriceFields INTEGER,"
				+ "ShowFuelProductNames INTEGER,"
				+ "showExceptionalHour INTEGER,"
				+ "masterDataChangedDate TEXT,"
				+ "key TEXT,"
				+ "refreshToken TEXT,"
				+ "canShowExportStatus INTEGER,"
				+ "cultureDesc TEXT" + ")");

		// Recreated with the same columns as in onCreate, including permission and unitOfPrice, so
		// code reading shell_site sees one layout whatever the install history.
		db.execSQL("DROP TABLE IF EXISTS shell_site");
		// Table definition for own Site
		db.execSQL("CREATE TABLE shell_site"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_username TEXT,"
				+ "siteId TEXT,"
				+ "shipto TEXT,"
				+ "name TEXT,"
				+ "brand TEXT,"
				+ "city TEXT,"
				+ "country TEXT,"
				+ "status TEXT,"
				+ "street TEXT,"
				+ "zipcode TEXT,"
				+ "isTradingHours Integer,"
				+ "isVerified Integer,"
				+ "isNotificationEnabled Integer,"
				+ "lastUpdatedDate TEXT,"
				+ "masterDataChangedFlag Integer,"
				+ "masterDataChangedDate TEXT,"
				+ "currency TEXT,"
				+ "permission integer,"
				+ "unitOfPrice TEXT" + ")");

		// Rebuilt with unitOfPrice last, as in onCreate; any reader that reads columns by position
		// depends on that order matching in both methods.
		db.execSQL("DROP TABLE IF EXISTS competitor_site");
		// Table definition for Competitor Site
		db.execSQL("CREATE TABLE competitor_site"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "compId TEXT,"
				+ "shipto TEXT,"
				+ "name TEXT,"
				+ "brand TEXT,"
				+ "city TEXT,"
				+ "country TEXT,"
				+ "status TEXT,"
				+ "street TEXT,"
				+ "zipcode TEXT,"
				+ "currency TEXT,"
				+ "isVerified Integer,"
				+ "masterDataChangedFlag Integer,"
				+ "masterDataChangedDate TEXT,"
				+ "lastUpdatedDate TEXT,"
				+ "unitOfPrice TEXT" + ")");

		// Any rows keyed by fk_shipto are lost here with no cascade, since the schema declares no
		// foreign keys to carry a delete across tables.
		db.execSQL("DROP TABLE IF EXISTS competitor_product");
		// Table definition for Competitor Product
		db.execSQL("CREATE TABLE competitor_product"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "prodId TEXT,"
				+ "name TEXT,"
				+ "isMandatory integer,"
				+ "maxPrice TEXT,"
				+ "minPrice TEXT,"
				+ "sortOrder integer,"
				+ "futureDataLimit TEXT,"
				+ "pastDataLimit TEXT,"
				+ "productPrice TEXT,"
				+ "proCode TEXT,"
				+ "unitOfMeasurement TEXT" + ")");

		// This table and sma_saved_prices share one column layout, so a change to one usually
		// needs the same change to the other, in both methods.
		db.execSQL("DROP TABLE IF EXISTS sma_prices");
		// Table definition for SMA Prices
		db.execSQL("CREATE TABLE sma_prices"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "shipto TEXT,"
				+ "productId TEXT,"
				+ "price TEXT,"
				+ "key TEXT,"
				+ "validFrom TEXT,"
				+ "type TEXT" + ")");

		
		// Dropped and recreated empty like the others.
		db.execSQL("DROP TABLE IF EXISTS sma_saved_prices");
		// Table definition for SMA Saved Prices
		db.execSQL("CREATE TABLE sma_saved_prices"
				+ " ( _id integer primary key autoincrement ,"
				+ "username TEXT,"
				+ "shipto TEXT,"
				+ "productId TEXT,"
				+ "price TEXT,"
				+ "key TEXT,"
				+ "validFrom TEXT,"
				+ "type TEXT" + ")");
		
		// The table name is spelled notification_prefernces, the same as in onCreate, and queries
		// must use this exact spelling to find the table.
		db.execSQL("DROP TABLE IF EXISTS notification_prefernces");
		db.execSQL("CREATE TABLE notification_prefernces"
				+ " ( _id integer primary key autoincrement ,"
				+ "USERNAME TEXT,"
				+ "site_shipto TEXT,"
				+ "site_name TEXT,"
				+ "type TEXT,"
				+ "isEnabled INTEGER"
				+ " )");

		// The table name keeps its mixed case, notification_MSG. SQLite matches table names
		// without regard to case, but the spelling is kept the same as in onCreate.
		db.execSQL("DROP TABLE IF EXISTS notification_MSG");
		// Table definition for Notification Message
		db.execSQL("CREATE TABLE notification_MSG"
				+ " ( _id integer primary key autoincrement ,"
				+ "USERNAME TEXT,"
				+ "pn_Msg TEXT,"
				+ "type TEXT,"
				+ "TimeStamp INTEGER,"
				+ "isRead INTEGER"
				+ " )");
		
		// Recreated with the same twenty-two columns after _id as in onCreate, ending with type.
		db.execSQL("DROP TABLE IF EXISTS vmife");
		// Table definition for Vmife
		db.execSQL("CREATE TABLE vmife"
				+ " ( _id integer primary key autoincrement ,"
				+ "site_id TEXT,"
				+ "site_name TEXT,"
				+ "tank_id TEXT,"
				+ "volume TEXT,"
				+ "order_id TEXT,"
				+ "product_name TEXT,"
				+ "reason_code TEXT,"
				+ "timestamp INTEGER,"
				+ "avg_daily_sales TEXT,"
				+ "country_code TEXT,"
				+ "event_finish_timestamp INTEGER,"
				+ "accepted_comments TEXT,"
				+ "accepted_by TEXT,"
				+ "accepted_date INTEGER,"
				+ "product_code TEXT,"
				+ "logged_date INTEGER,"
				+ "logged_by TEXT,"
				+ "other_information TEXT,"
				+ "capacity_volume TEXT,"
				+ "source_system_code TEXT,"
				+ "event_status_timestamp INTEGER,"
				+ "type TEXT"
				+ " )");

		// Dropped and recreated empty like the others.
		db.execSQL("DROP TABLE IF EXISTS product");
		// Table definition for Product
		db.execSQL("CREATE TABLE product"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "fk_key TEXT,"
				+ "productCode TEXT,"
				+ "name TEXT,"
				+ "isMandatory integer,"
				+ "maxPrice TEXT,"
				+ "minPrice TEXT,"
				+ "sortOrder integer,"
				+ "futureDataLimit TEXT,"
				+ "pastDataLimit TEXT,"
				+ "unitOfMeasurement TEXT" + ")");
		
		// fk_type is the only integer column here; the other columns are TEXT, as in onCreate.
		db.execSQL("DROP TABLE IF EXISTS priceline");
		// Table definition for Priceline
		db.execSQL("CREATE TABLE priceline"
				+ " ( _id integer primary key autoincrement ,"
				+ "fk_shipto TEXT,"
				+ "fk_key TEXT,"
				+ "fk_type integer,"
				+ "valid_at TEXT,"
				+ "sellprice_key TEXT,"
				+ "sellprice_product_code TEXT,"
				+ "sellprice_product_price TEXT" + ")");
		
		// This drop and the create below carry no comment line, unlike the other tables, but they
		// follow the same drop-then-create pattern.
		db.execSQL("DROP TABLE IF EXISTS feedback");
		// Keeps the same table shape as onCreate, with _id written as a separate string piece; the
		// concatenated SQL is identical.
		db.execSQL("CREATE TABLE feedback ( "
				+ "_id" 
				+ " Integer primary key autoincrement ,"
				+ "consumer_fb_id TEXT,"
				+ "fb_site_id TEXT,"
				+ "additional_notes TEXT,"
				+ "fb_closure_date Integer,"
				+ "fb_creation_date Integer,"
				+ "contact_person_email TEXT,"
				+ "contact_person_first_name TEXT,"
				+ "contact_person_last_name TEXT,"
				+ "fb_root_cause TEXT,"
				+ "sl1_code TEXT,"
				+ "sl1_open_count Integer,"
				+ "sl1_closed_count Integer,"
				+ "sl2_code TEXT,"
				+ "fb_type_id TEXT,"
				+ "Overflow_Comment_flag integer,"
				+ "fb_status TEXT)");
		
	}

}
