/*
 * Static helpers for activation code: converting between Date and three fixed text patterns,
 * building an http or https prefix, and stripping hyphens. Each date method builds its own
 * SimpleDateFormat per call, so no formatter is shared. Null input yields an empty string or null
 * rather than an exception.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ライセンス関連の共通機能を提供するクラス。
 */
public class SdkActivationUtility
{
	/**
	 * The quoted 'Z' is literal text, so formatting and parsing use the JVM default time zone
	 * rather than an offset in the string.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String DATE_FORMAT_ACTIVATION_V13_RESPONSE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String DATE_FORMAT_COMPONENT_REQUEST = "yyyyMMddHHmmss.SSS";

	/**
	 * DateをString("yyyy-MM-dd'T'HH:mm:ss'Z'"形式)に変換する。
	 *
	 * @param date 日付
	 * @return String
	 */
	public static String DateToString(Date date)
	{
		if (date != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			return sdf.format(date);
		}
		return "";
	}

	/**
	 * DateをString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")に変換する。
	 *
	 * @param date 日付
	 * @return String
	 */
	public static String DateToStringActV13Res(Date date) {
		if (date != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_ACTIVATION_V13_RESPONSE);
			return sdf.format(date);
		}
		return "";
	}

	/**
	 * DateをString("yyyyMMddHHmmss.SSS"の後に符号と時差の分数を付けた形式)に変換する。
	 *
	 * @param date 日付
	 * @return 変換後の文字列。dateがnullの場合は空文字を返します。
	 */
	public static String DateToStringCmpReq(Date date) {

		String ret = "";

		if (date != null) {
			//yyyyMMddHHmmss.SSS
			SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT_COMPONENT_REQUEST);
			ret = sdf1.format(date);

			//+0900
			//基準（＋00:00）からの時間＋分を分数で付加する
			String zone = "+0";

			try {
				SimpleDateFormat sdf2 = new SimpleDateFormat("Z");
				// The "Z" pattern gives an offset such as +0900 in the default time zone.
				String offset_string = sdf2.format(date);

				String plusminus = offset_string.substring(0,1);

				//時間のみ計算
				int hour = Integer.parseInt(offset_string.substring(1, 3))*60;

				//分のみ計算
				int minute = Integer.parseInt(offset_string.substring(3, 5));

				int curLowLevelOffsetMinutes = hour+minute;
				zone = plusminus+String.valueOf(curLowLevelOffsetMinutes);
			}
			catch (Exception e) {}

			ret += zone;
		}
		return ret;
	}

	/**
	 * StringをDateに変換する。
	 *
	 * @param dateStr 日付文字列 (形式: "yyyy-MM-dd'T'HH:mm:ss'Z'")
	 * @return Date
	 */
	public static Date StringToDate(String dateStr)
	{
		Date date = null;
		if (dateStr != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			try
			{
				// A ParseException on text not matching the pattern is caught, and null is
				// returned.
				date = sdf.parse(dateStr);
			}
			catch (Exception e)
			{
				date = null;
			}
		}
		return date;
	}

	/**
	 * StringをDateに変換する。
	 *
	 * @param dateStr 日付文字列 (形式: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	 * @return Date
	 */
	public static Date StringToDateActV13Res(String dateStr) {
		Date date = null;
		if (dateStr != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_ACTIVATION_V13_RESPONSE);
			try
			{
				date = sdf.parse(dateStr);
			}
			catch (Exception e)
			{
				date = null;
			}
		}
		return date;
	}

	/**
	 * StringをDateに変換する。
	 *
	 * @param dateStr 日付文字列 (形式: "yyyyMMddHHmmss.SSS")
	 * @return Date
	 */
	public static Date StringToDateCmpReq(String dateStr) {
		Date date = null;
		if (dateStr != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_COMPONENT_REQUEST);
			try
			{
				date = sdf.parse(dateStr);
			}
			catch (Exception e)
			{
				date = null;
			}
		}
		return date;
	}

	/**
	 * http(s)用のStringを出力する。
	 * 例）true:"https://",false:"http://"
	 * @param use_https httpsを使うか
	 * @return string
	 */
	public static String getHttptypeString(Boolean use_https) {

		String prefix = "";
		// Null yields an empty prefix instead of a default scheme.
		if (use_https == null) {prefix = "";}
		else if (use_https.booleanValue()) {
			//https使う
			prefix = "https://";
		}
		else {//httpを使う
			prefix = "http://";
		}
		return prefix;
	}

	/**
	 * 引数のstringに含まれる"-"を除去する。<br>
	 * nullの場合は、nullを返す。
	 *
	 * @param z 対象文字列
	 * @return String
	 */
	public static String removeHyphen(String z) {
		String result;
		if(z==null) {
			result = null;
		}
		else {
			// replaceAll takes a regex, but a lone hyphen matches literally: AB-12-CD becomes
			// AB12CD.
			result = z.replaceAll("-","");
		}
		return result;
	}
}
