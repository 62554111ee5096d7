package com.velralio.mdm.common.sdk.activation.inner;

/**
 *		XML要素の基底クラス（Composite/Leaf）
 */
public abstract class Component {

	/**
	 *		ツリーの構造をコンソールに表示する.
	 */
	protected abstract void printTree(String depth);

	/**
	 *		ツリーの構造をXMLに変換して文字列を返す.
	 */
	protected abstract String writeTo(String depth);

	/**
	 *		ツリーの構造をXMLに変換してバッファに追加する.
	 */
	protected abstract void xmlTo(StringBuffer xml, String depth);

	/**
	 *		要素名を返す.
	 */
	public abstract String getName();
}
