package jp.co.velralio.advop.serverinstall.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * プロパティファイルを読み込むユーティリティ。
 */
public class PropertyUtil {

	private PropertyUtil() {
	}

	/**
	 * プロパティ形式（key=value）のストリームを読み込み、キーと値のマップを返す。<br>
	 * ストリームはクローズしない（ZIPエントリの読み込み中に呼ばれるため）。
	 *
	 * @param inStream 入力ストリーム
	 * @return キーと値のマップ（読み込みに失敗した場合はnull）
	 */
	public static Map<String, String> loadPropertiesFile(InputStream inStream) {
		Properties properties = new Properties();
		try {
			// Properties.load reads to the end of the stream (for a ZipInputStream, the end of
			// the current entry) and leaves the stream open.
			properties.load(inStream);
		} catch (IOException e) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}
}
