/*
 * ORM and JSON entity for one purchase stored on the device, identified by its unique order id.
 * create copies fields from a PurchaseData and stamps the creation and update times, which are
 * inherited from JsonEntity, with one Date. PaymentStateModel rewrites these columns on update.
 * @Expose marks the fields Gson writes when it is set to serialize only exposed fields.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.dorravel.lib.payment.v3.PurchaseData;

/** データ端末上で決済情報を管理する
*/
@DatabaseTable
public class PaymentState extends JsonEntity {
	/**
	 * Column names, also used by PaymentStateModel to name the columns it updates.
	 */
	public static final String KEY_ORDER_ID = "order_id";
	public static final String KEY_PURCHASE_TOKEN = "purchase_token";
	public static final String KEY_PURCHASE_STATE = "purchase_state";
	public static final String KEY_UPDATED_AT = "updated_at";
	public static final String KEY_STATUS = "status";
	public static final String KEY_ORIGINAL_DATA = "original_data";

	@Expose
	@DatabaseField(columnName = KEY_UPDATED_AT)
	private Date updatedAt;

	/**
	 * Primitive int; create(PurchaseData) stores -1 here when no status is given.
	 */
	@Expose
	@DatabaseField(columnName = KEY_STATUS)
	private int status;

	/**
	 * unique=true makes the database reject a second row with the same order id.
	 */
	@Expose
	@DatabaseField(columnName = KEY_ORDER_ID, unique=true)
	private String orderId;

	@Expose
	@DatabaseField(columnName = KEY_PURCHASE_TOKEN)
	private String purchaseToken;

	/**
	 * Integer, unlike status, so this column can hold null.
	 */
	@Expose
	@DatabaseField(columnName = KEY_PURCHASE_STATE)
	private Integer purchaseState;

	@Expose
	@DatabaseField(columnName = KEY_ORIGINAL_DATA)
	private String originalData;

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String PurchaseToken) {
		this.purchaseToken = PurchaseToken;
	}

	public Integer getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(Integer PurchaseState) {
		this.purchaseState = PurchaseState;
	}

	public String getOriginalData() {
		return originalData;
	}

	public void setOriginalData(String originalData) {
		this.originalData = originalData;
	}

	@Override
	public String getRepresentativeKey() {
		// Together with getRepresentativeValue, this gives the column and value that identify a
		// row: the order id.
		return KEY_ORDER_ID;
	}

	@Override
	public Object getRepresentativeValue() {
		return getOrderId();
	}

	public static PaymentState create(PurchaseData p) {
		return create(p, -1);
	}
	
	public static PaymentState create(PurchaseData p, int status) {
		PaymentState o = new PaymentState();

		o.setOriginalData(p.getOriginalData());
		o.setStatus(status);
		o.setOrderId(p.getOrderId());
		o.setPurchaseToken(p.getToken());
		o.setPurchaseState(p.getPurchaseState());

		// One Date object is used for both times, so a newly created entity has createdAt equal to
		// updatedAt.
		Date d = new Date();
		o.setCreatedAt(d);
		o.setUpdatedAt(d);
		
		return o;
	}
}
