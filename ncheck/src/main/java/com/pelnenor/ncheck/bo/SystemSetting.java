/*
 * Stores one configuration value per key in the system_setting table, each row pairing a
 * SystemSettingKey with its value text. Every key also carries a default string in the enum
 * itself, kept apart from the stored value.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "system_setting")
public class SystemSetting extends BaseTimestampEntity {
	public static final String CLOUD_SUPPORT = "support@service.example";
	public static final String CLOUD_ADMIN = "cloud_admin@service.example";
	
	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	private Long settingId;
	/**
	 * Stored by constant name and unique, so there is at most one row per key, and renaming a
	 * constant detaches its existing row.
	 */
	@NotNull(message = "Key  is required.")
	@Enumerated(EnumType.STRING)
	@Column(unique = true, length = 225)
	private SystemSettingKey settingKey;
	
	/**
	 * Every value is kept as text, numbers and flags included, so whoever reads it must parse the
	 * string.
	 */
	@Column(length = 65535)
	@NotNull(message = "Value is required")
	private String settingValue;

	public static enum SystemSettingKey {
		DATABASE_ID(""),
		
		DATABASE_VERSION("21"),
		ANDROID_VERSION("1.0.1.32"),

		AVERAGE_IDENTIFICATION_TIME("0"),
		AVERAGE_VERIFICATION_TIME("0"),

		
		/* The admin email address of the system*/
		SYS_ADMIN_USERNAME(CLOUD_ADMIN),

		FREE_ACCOUNT_EVENTLOG_EXPIRE_TIME("13"),

		EVENT_ID_DATA_EXPIRE_TIME("6"),

		/* Remove data about unidentified images if they are older than this time */

		UNIDENTIFIED_IMAGE_TIMEOUT("6"),
		
		/**
		 * Defaults to the epoch instant formatted with YMD_HMSS_FORMAT2; the string is built once,
		 * when the enum class is initialised.
		 */
		LAST_DAILY_SCHEDULE_TASK_TIME(DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(0))),
		
		SCHEDULED_REPORT_LIMIT("10"),
		
		/* The day that the report will be sent to admin */
		ADMIN_REPORT_DAY(String.valueOf(2)),
		
		/**
		 * This and the next three CC keys all default to the CLOUD_ADMIN constant.
		 */
		SYSTEM_NOTIFICATION_CC(CLOUD_ADMIN),
		
		DEVELOPER_NOTIFICATION_CC(CLOUD_ADMIN),
		
		ACCOUNTING_CC(CLOUD_ADMIN),
		
		STATISTICS_CC(CLOUD_ADMIN),
		
		SCHEDULED_MAIL_TIMEOUT_IN_WEEKS(String.valueOf(1)),
		
		/* Mail limit for free and paid customers */
		MAIL_LIMIT_FREE_CUSTOMERS(String.valueOf(5)),
		MAIL_LIMIT_PAID_CUSTOMERS(String.valueOf(10)),
		
		/**
		 * Flags default to the text "true", as String.valueOf(true) yields it.
		 */
		ENABLE_UPDATE_CUSTOMER_STATUS(String.valueOf(true)),
		ENABLE_AUTO_BLOCKING(String.valueOf(true)),
		
		/**
		 * The default is the enum name of DeploymentType.ON_PREMIS.
		 */
		LEAD_INSTANCE_ID(DeploymentType.ON_PREMIS.name()),
		
		LEAD_INSTANCE_UPDATE_TIME(DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(0))),
		
		NOTIFICATION_CONFIG(""),
		;
		/**
		 * Each constant must pass a default, and with no setter it stays fixed after enum
		 * initialisation.
		 */
		private SystemSettingKey(String defaultValue) {
			this.defaultValue = defaultValue;
		}
		
		/* Default value for using */
		private String defaultValue;
		
		public String getDefaultValue() {
			return this.defaultValue;
		}
	}
	/* getter/setter */
	public SystemSettingKey getSettingKey() {
		return settingKey;
	}
	public void setSettingKey(SystemSettingKey settingKey) {
		this.settingKey = settingKey;
	}
	public String getSettingValue() {
		return settingValue;
	}
	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}
}
