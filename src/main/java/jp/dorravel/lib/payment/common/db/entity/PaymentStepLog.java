/*
 * Step log entity with no columns of its own: only the inherited id and created_at are stored, and
 * rows are matched by the generated id.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.j256.ormlite.table.DatabaseTable;

/** 決済タスクのステップログ
 */
@DatabaseTable
public class PaymentStepLog extends JsonEntity {

	/**
	 * Step log rows are identified by their generated id.
	 */
	@Override
	public String getRepresentativeKey() {
		return KEY_ID;
	}

	@Override
	public Object getRepresentativeValue() {
		// Null until the entity is first inserted.
		return getId();
	}
}
