/*
 * Serializable pairing of a component's ComponentCategory with its ComponentPrefs settings under a
 * title; DeviceFeed keeps a list of these. All three fields start null and are plain get/set pairs
 * with no checks.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * コンポーネントの情報を保管するクラス
 */
public class ComponentEntry implements Serializable{

	/**
	 * component クラス本体。コンポーネントの詳細な情報が含まれる。
	 */
	private ComponentCategory componentCategory;
	/**
	 * コンポーネントの設定情報。
	 */
	private ComponentPrefs componentPrefs;
	/**
	 * ComponentEntryの名称。通常プロダクトIDを相互参照する項目となっている。
	 */
	private String title;
	
	/**
	 * Fixed value, so instances serialized earlier stay readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 5282373424900198175L;
	public ComponentCategory getComponentCategory() {
		return componentCategory;
	}
	public ComponentPrefs getComponentPrefs() {
		return componentPrefs;
	}
	public String getTitle() {
		return title;
	}
	public void setComponentCategory(ComponentCategory componentCategory) {
		this.componentCategory = componentCategory;
	}
	public void setComponentPrefs(ComponentPrefs componentPrefs) {
		this.componentPrefs = componentPrefs;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
