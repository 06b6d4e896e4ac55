/*
 * Shared base for ORMLite-mapped payment entities: the id and created_at columns, the
 * representative key and value that find an existing row, and a Gson builder matching the exposed
 * fields and date format.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Base of the library's database entities: a generated id and a creation time, plus the column
 * and value that identify a row (EntityModel saves by them). Only @Expose fields go to JSON.
 */
public abstract class JsonEntity {
	public static final String KEY_ID = "id";
	public static final String KEY_CREATED_AT = "created_at";

	/**
	 * Pattern for dates in JSON; it carries no zone, so the device's default time zone applies on
	 * both write and read.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * generatedId lets the database assign the id on insert; it stays null until the row is
	 * created.
	 */
	@Expose
	@DatabaseField(columnName = KEY_ID, generatedId = true)
	private Integer id;

	/**
	 * Not filled automatically here; it holds whatever setCreatedAt last set before the row was
	 * saved.
	 */
	@Expose
	@DatabaseField(columnName = KEY_CREATED_AT)
	private Date createdAt;

	public Integer getId() {
		return id;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/** 行を特定するカラム名
	 */
	public abstract String getRepresentativeKey();

	/** 行を特定する値
	 */
	public abstract Object getRepresentativeValue();

	public static GsonBuilder createGsonBuilder() {
		// A new builder per call, so a caller can add settings without affecting others.
		return new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.setDateFormat(DATE_FORMAT);
	}
}
