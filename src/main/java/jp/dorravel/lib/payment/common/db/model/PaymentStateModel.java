/*
 * Binds EntityModel to PaymentState and supplies the columns its update writes.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;

public class PaymentStateModel extends EntityModel<PaymentState> {
	public PaymentStateModel(Context context) {
		super(context, PaymentState.class);
	}

	@Override
	void updateColumns(UpdateBuilder<PaymentState, Integer> builder, PaymentState e) throws SQLException {
		// updated_at is set to the current time and the entity's own value is ignored. created_at
		// is not in the list, so it keeps the stored creation time. Every other column, order id
		// included, is copied from e.
		builder.updateColumnValue(PaymentState.KEY_UPDATED_AT, new Date());
		builder.updateColumnValue(PaymentState.KEY_ORDER_ID, e.getOrderId());
		builder.updateColumnValue(PaymentState.KEY_PURCHASE_TOKEN, e.getPurchaseToken());
		builder.updateColumnValue(PaymentState.KEY_PURCHASE_STATE, e.getPurchaseState());
		builder.updateColumnValue(PaymentState.KEY_ORIGINAL_DATA, e.getOriginalData());
		builder.updateColumnValue(PaymentState.KEY_STATUS, e.getStatus());
	}
}
