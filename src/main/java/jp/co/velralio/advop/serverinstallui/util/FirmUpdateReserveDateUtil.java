/*
 * Holds a firmware update window as start and end times in epoch seconds, kept as strings, and
 * formats them for display in a pattern chosen by machine destination. The date-based constructor
 * starts the window after the hours remaining until midnight, as given by getDefaultSettingTime,
 * and ends it three hours later. The string constructor takes both times as given.
 * calculateFirmUpdateTime recomputes both times from mCurrentDate using the shared Calendar. The
 * two format methods turn the stored seconds back into dates, and the methods read mCurrentDate
 * rather than the inherited Date value.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FirmUpdateReserveDateUtil extends Date {
	private static final String TAG = "Inst:Srv:FwuDate";

	private static final long serialVersionUID = 501359258284828857L;

	private static final String DATE_FORMAT_PATTERN_1 = "MM/dd HH:mm";
	private static final String DATE_FORMAT_PATTERN_2 = "MM/dd hh:mma";
	private static final String DATE_FORMAT_PATTERN_3 = "dd/MM HH:mm";
	public static final int INPUT_MAX_HOUR = 99;
	public static final int DEFAULT_MAX_HOUR = 24;
	private static final int ADD_TIME = 3;

	public static final int TRANS_SEC_TO_MILLSEC = 1000;

	private Date mCurrentDate;
	private Calendar cal = Calendar.getInstance();
	private final SimpleDateFormat mSimpleDateFormat;
	private String mFirmUpdateStartTime;
	private String mFirmUpdateEndTime;

	/**
	 * コンストラクタ
	 *
	 * @param startTime
	 * @param endTime
	 * @param machineDestination
	 */
	public FirmUpdateReserveDateUtil(String startTime,
			String endTime, String machineDestination) {
		super();
		mCurrentDate = new Date();
		mFirmUpdateStartTime = startTime;
		mFirmUpdateEndTime = endTime;
		mSimpleDateFormat = getSimpleDateFormat(machineDestination);
	}

	/**
	 * mCurrentDate must be assigned before getDefaultSettingTime reads it. The cal field is
	 * already set by then, because field initializers run before this constructor body.
	 */
	public FirmUpdateReserveDateUtil(Date date, String machineDestination) {
		mCurrentDate = date;
		mSimpleDateFormat = getSimpleDateFormat(machineDestination);
		// デフォルトの更新開始時間から開始・終了時間を計算する
		calculateFirmUpdateTime(getDefaultSettingTime());
	}

	/**
	 * SimpleDateFormat を取得する
	 * 
	 * @param machineDestination
	 * @return SimpleDateFormat
	 */
	private SimpleDateFormat getSimpleDateFormat(String machineDestination) {
		// Locale.UK makes the output, including the AM/PM marker of the AMERICA_CHT pattern,
		// independent of the device language. Unknown destinations fall back to the month-first
		// 24-hour pattern.
		SimpleDateFormat simpleDateFormat = null;
		if ("JAPAN_CHT".equals(machineDestination)
				|| "CHINA2_CHT".equals(machineDestination)
				|| "CHINA_CHT".equals(machineDestination)
				|| "TAIWAN_CHT".equals(machineDestination)
				|| "KOREA_CHT".equals(machineDestination)) {
			// JAPAN,CHINA,TAIWAN,KOREA の場合
			simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN_1,
					Locale.UK);
		} else if ("AMERICA_CHT".equals(machineDestination)) {
			// AMERICAの場合
			simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN_2,
					Locale.UK);
		} else if ("EUROPE_CHT".equals(machineDestination)
				|| "ASIA_CHT".equals(machineDestination)) {
			// EUROPE,ASIA の場合
			simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN_3,
					Locale.UK);
		} else {
			//想定外の場合のデフォルト
			Log.e(TAG, "unknown destination: " + machineDestination);
			simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN_1,
					Locale.UK);
		}
		return simpleDateFormat;
	}

	/**
	 * デフォルトで設定される更新開始時間を取得する
	 */
	public int getDefaultSettingTime() {
		// getHours returns 0 to 23, so the result runs from 24 at midnight down to 1 at 23:xx; at
		// 15:20 it is 9.
		int hours = DEFAULT_MAX_HOUR - mCurrentDate.getHours();
		if (hours == 0) {
			hours = 1;
		}
		return hours;
	}

	/**
	 * ファームアップデート開始時間を取得する
	 */
	public String getFirmUpdateStartTime() {
		return mFirmUpdateStartTime;
	}

	/**
	 * ファームアップデート終了時間を取得する
	 */
	public String getFirmUpdateEndTime() {
		return mFirmUpdateEndTime;
	}

	public void setFirmUpdatetStartTime(String startTime) {
		Log.d(TAG, "setFirmUpdateStartTime");
		mFirmUpdateStartTime = startTime;
	}

	public void setFirmUpdateEndTime(String endTime) {
		Log.d(TAG, "setFirmUpdateEndTime");
		mFirmUpdateEndTime = endTime;
	}

	public void calculateFirmUpdateTime(int settingHour) {
		Log.d(TAG, "calculateFirmUpdateTime");
		// Example: with mCurrentDate at 15:20 and settingHour 9, the start becomes 00:20 the next
		// day and the end 03:20. Both are stored as seconds since the epoch, that is milliseconds
		// divided by 1000.
		cal.setTime(mCurrentDate);
		cal.add(Calendar.HOUR, settingHour);
		Date d = cal.getTime();
		mFirmUpdateStartTime = String.valueOf(d.getTime() / TRANS_SEC_TO_MILLSEC);
		cal.add(Calendar.HOUR, ADD_TIME);
		d = cal.getTime();
		mFirmUpdateEndTime = String.valueOf(d.getTime() / TRANS_SEC_TO_MILLSEC);
	}

	public String getFirmUpdateStartTimeToSimpleDateFormat() {
		// The stored string must hold numeric seconds, or Long.valueOf throws
		// NumberFormatException. This matters for values passed to the string constructor or the
		// setters.
		return mSimpleDateFormat
				.format(new Date(Long.valueOf(mFirmUpdateStartTime)
						* TRANS_SEC_TO_MILLSEC));
	}

	public String getFirmUpdateEndTimeToSimpleDateFormat() {
		return mSimpleDateFormat.format(new Date(Long
				.valueOf(mFirmUpdateEndTime) * TRANS_SEC_TO_MILLSEC));
	}
}
