package com.velralio.mdm.common.sdk.activation.inner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *		子要素を持つ要素のクラス
 */
public class Composite extends Component {
	/** 名前 */
	private final String name;

	/** 属性リスト（指定順に出力する） */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** 子要素リスト */
	private final List<Component> components = new ArrayList<Component>();

	/**
	 *		コンストラクタ（属性なし）
	 *
	 *	@param name 要素名
	 */
	public Composite(String name) {
		this.name = name;
	}

	/**
	 *		コンストラクタ（属性1つ）
	 */
	public Composite(String name, String attr, String val) {
		this(name);
		attributes.put(attr, val);
	}

	/**
	 *		コンストラクタ（属性2つ）
	 */
	public Composite(String name, String attr1, String val1, String attr2, String val2) {
		this(name, attr1, val1);
		attributes.put(attr2, val2);
	}

	/**
	 *		子要素を追加する.
	 *
	 *	@param component 子要素
	 *	@throws ComponentAddException 子要素がnullの場合
	 */
	public void add(Component component) throws ComponentAddException {
		if (component == null) {
			throw new ComponentAddException("component is null. parent[" + name + "]");
		}
		components.add(component);
	}

	/**
	 *		子要素リストを返す.
	 */
	public List<Component> getComponents() {
		return components;
	}

	@Override
	protected void printTree(String depth) {
		System.out.println("<" + name + ">");
		for (Component component : components) {
			component.printTree(depth);
		}
		System.out.println("</" + name + ">");
	}

	@Override
	protected String writeTo(String depth) {
		StringBuffer result = new StringBuffer();
		xmlTo(result, depth);
		return result.toString();
	}

	/**
	 * The start tag carries the attributes in the order they were given, then the children are
	 * written in the order they were added, each element ending with the platform line separator as
	 * in Leaf.
	 */
	@Override
	protected void xmlTo(StringBuffer xml, String depth) {
		xml.append("<");
		xml.append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			xml.append(" ");
			xml.append(attribute.getKey());
			xml.append("=\"");
			xml.append(attribute.getValue());
			xml.append("\"");
		}
		xml.append(">");
		xml.append(System.getProperty("line.separator"));
		for (Component component : components) {
			component.xmlTo(xml, depth);
		}
		xml.append("</");
		xml.append(name);
		xml.append(">");
		xml.append(System.getProperty("line.separator"));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return writeTo("");
	}
}
