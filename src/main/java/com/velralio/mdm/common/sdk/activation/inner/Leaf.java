/*
 * Models one XML leaf element: a name, a text value and a map of attributes. xmlTo appends the
 * element's markup to a buffer that the caller passes in, and writeTo runs xmlTo on a fresh buffer
 * and returns the text. printTree writes the open tag, the value and the close tag to standard
 * output on one line. When any attribute is present, the element is written as a self-closing tag
 * carrying only its attributes, and the value is left out.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import java.util.HashMap;

/**
 *		リーフ要素のクラス
 */
public class Leaf extends Component {
	/** 値 */
	private final String value;

	/** 属性リスト */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	/** 名前 */
	private final String name;

	/**
	 *		コンストラクタ（値なし）
	 *
	 *	@param name 要素名
	 */
	public Leaf(String name) {
		this.name = name;
		// The one-argument form stores an empty string, so only a null passed to the two-argument
		// constructor can make value null.
		this.value = "";
	}
	/**
	 *		コンストラクタ
	 *
	 *	@param name 要素名
	 *	@param value 要素値
	 */
	public Leaf(String name, String value) {
		this.name = name;
		this.value = value;
	}
	/**
	 *		ツリーの構造をコンソールに表示する.
	 */
	@Override
	protected void printTree(String depth) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<");
		stringBuffer.append(name);
		stringBuffer.append(">");
		stringBuffer.append(value);
		stringBuffer.append("</");
		stringBuffer.append(name);
		stringBuffer.append(">");
		System.out.println(stringBuffer.toString());
	}
	/**
	 *		ツリーの構造をXMLに変換して文字列を返す.
	 */
	@Override
	protected String writeTo(String depth) {
		StringBuffer result = new StringBuffer();
		// Uses the same builder as a parent's xmlTo, so a standalone leaf gives exactly the text
		// it would add inside a larger tree.
		xmlTo(result, depth);
		return result.toString();
	}

	@Override
	protected void xmlTo(StringBuffer xml, String depth) {
		// 属性数が0の場合
		if (attributes.size() == 0) {
			// タグ
			xml.append("<");
			xml.append(name);
			xml.append(">");
			// 要素
			if (value != null) {
				// A null value writes nothing between the tags, so name "a" gives "<a></a>"
				// followed by the platform line separator.
				xml.append(value);
			}
			xml.append("</");
			xml.append(name);
			xml.append(">");
			// 改行
			xml.append(System.getProperty("line.separator"));
		} else {
			// タグ
			xml.append("<");
			xml.append(name);
			xml.append(" ");
			// HashMap iteration order is not defined, so attribute order can differ between runs.
			// Each pair ends with a space, so name "a" with k=v gives <a k="v" />.
			for (String key : attributes.keySet()) {
				xml.append(key);
				xml.append("=\"");
				xml.append(attributes.get(key));
				xml.append("\" ");
			}
			xml.append("/>");
			// 改行
			xml.append(System.getProperty("line.separator"));
		}
	}

	/**
	 *		属性を追加する.
	 *
	 *	@param key キー
	 *	@param value 値
	 */
	public void addAttributes(String key, String value) {
		// A repeated key replaces its earlier value, and adding the first attribute switches xmlTo
		// to the self-closing form.
		attributes.put(key, value);
	}
	/**
	 *		要素名を返す.
	 *
	 *	@return 要素名
	 */
	@Override
	public String getName() {
		return name;
	}
	/**
	 *		値を返す.
	 *
	 *	@return 値
	 */
	public String getValue() {
		return value;
	}

}
