/*
 * Serializable pair of strings describing how a component is classified, a term plus the scheme it
 * belongs to; both start null and are plain get/set properties.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * コンポーネントの分類（category要素のterm属性とscheme属性）を保持するクラス。
 */
public class ComponentCategory implements Serializable {

	private static final long serialVersionUID = 8852306447168733409L;

	/** 分類 */
	private String term;

	/** 分類体系 */
	private String scheme;

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
}
