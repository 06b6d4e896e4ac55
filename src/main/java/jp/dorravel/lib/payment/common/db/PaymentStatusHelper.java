/*
 * Reference-counted singleton OrmLite helper for the purchase-state database with the PaymentState
 * and PaymentStepLog tables. Each retainInstance call should be paired with releaseInstance. When
 * the count drops to zero the helper is closed and cleared, and the next retain builds a new one.
 * Tables are created when the database is first created and can be dropped and rebuilt with
 * reCreate.
 */
package jp.dorravel.lib.payment.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

public class PaymentStatusHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = ".purchase_state.db";
	private static final int DATABASE_VERSION = 1;

	private static PaymentStatusHelper mInstance;
	/**
	 * Number of holders of mInstance; it is only changed inside the synchronized static methods,
	 * so all changes run under the class lock.
	 */
	private static int count = 0;
	
	public synchronized static PaymentStatusHelper retainInstance(Context context) {
		if(mInstance == null) {
			// A fresh instance starts with no holders, so any count left from before is discarded.
			count = 0;
			mInstance = new PaymentStatusHelper(context);
		}
		count++;
		return mInstance;
	}
	
	public synchronized static void releaseInstance() {
		if(mInstance == null) return;
		
		// Example: two retains make count 2; the first release leaves 1 and keeps the helper open,
		// and the second reaches 0 and closes it.
		if(count > 0) {
			count--;
		}
		else {
			count = 0;
		}
		
		if(count == 0) {
			mInstance.close();
			mInstance = null;
		}
	}

	protected PaymentStatusHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// The exception is printed and swallowed, so a failed creation does not stop the
			// database from opening.
			createAllIfNotExist();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public void reCreate() {
		try {
			// Dropping before creating means both tables come back empty, so all stored rows are
			// lost.
			dropAll();
			createAllIfNotExist();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createAllIfNotExist() throws SQLException {
		TableUtils.createTableIfNotExists(connectionSource, PaymentState.class);
		TableUtils.createTableIfNotExists(connectionSource, PaymentStepLog.class);
	}

	public void dropAll() throws SQLException {
		// The true flag ignores errors, so a table that does not exist does not stop the drop.
		TableUtils.dropTable(connectionSource, PaymentState.class, true);
		TableUtils.dropTable(connectionSource, PaymentStepLog.class, true);
	}

}
