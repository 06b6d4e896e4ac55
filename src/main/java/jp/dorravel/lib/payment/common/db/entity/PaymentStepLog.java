package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** 決済タスクのステップログ
 */
@DatabaseTable
public class PaymentStepLog extends JsonEntity {
	public static final String KEY_MESSAGE = "message";

	@Expose
	@DatabaseField(columnName = KEY_MESSAGE)
	private String message;

	/**
	 * Step log rows are identified by their generated id.
	 */
	@Override
	public String getRepresentativeKey() {
		return KEY_ID;
	}

	@Override
	public Object getRepresentativeValue() {
		return getId();
	}
}
