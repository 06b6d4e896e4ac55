/*
 * Generic data access for one entity class over ORMLite: all reads every row, and save updates or
 * inserts by the entity's representative key. A subclass chooses through updateColumns which
 * columns an update writes. Every call takes the shared PaymentStatusHelper with retainInstance
 * and gives it back with releaseInstance, so calls do not depend on each other.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.PaymentStatusHelper;
import jp.dorravel.lib.payment.common.db.entity.JsonEntity;

/**
 * Reads and writes one entity table of the payment database. Each call retains the shared helper
 * and releases it when done. SQLException is only logged.
 */
public abstract class EntityModel<E extends JsonEntity> {
	private Context mContext;
	private Class<E> mEntityClass;

	public EntityModel(Context context, Class<E> entityClass) {
		mContext = context;
		mEntityClass = entityClass;
	}

	/**
	 * Sets the columns an update of an existing row writes from e.
	 */
	abstract void updateColumns(UpdateBuilder<E, Integer> builder, E e) throws SQLException;

	/** すべての行を取得 (エラー時は空)
	 */
	public List<E> all() {
		// Retain and release are paired per call, with the release in finally so an exception
		// cannot leave the helper retained.
		PaymentStatusHelper helper = PaymentStatusHelper.retainInstance(mContext);
		try {
			Dao<E, Integer> dao = helper.getDao(mEntityClass);
			// queryForAll loads every row of the table into memory at once.
			return dao.queryForAll();
		} catch (SQLException ex) {
			PurchaseLog.loge("[entity_model] all: %s", ex.toString());
			return new ArrayList<E>();
		} finally {
			PaymentStatusHelper.releaseInstance();
		}
	}

	/**
	 * Updates the row whose representative key has e's representative value, or inserts e when
	 * there is none.
	 */
	public void save(E e) {
		PaymentStatusHelper helper = PaymentStatusHelper.retainInstance(mContext);
		try {
			Dao<E, Integer> dao = helper.getDao(mEntityClass);
			// Counts rows matching the representative key; SelectArg binds the value as an
			// argument instead of writing it into the SQL text.
			long count = dao.queryBuilder().where()
					.eq(e.getRepresentativeKey(), new SelectArg(e.getRepresentativeValue()))
					.countOf();
			// For PaymentStepLog a new entity has a null id, and SQL "= NULL" matches no row, so
			// it always takes the insert path.
			if (count > 0) {
				UpdateBuilder<E, Integer> builder = dao.updateBuilder();
				// The subclass decides which columns change; the key column only appears in the
				// where clause.
				updateColumns(builder, e);
				builder.where().eq(e.getRepresentativeKey(), new SelectArg(e.getRepresentativeValue()));
				builder.update();
			} else {
				// create also writes the generated id back into e.
				dao.create(e);
			}
		} catch (SQLException ex) {
			PurchaseLog.loge("[entity_model] save: %s", ex.toString());
		} finally {
			PaymentStatusHelper.releaseInstance();
		}
	}
}
