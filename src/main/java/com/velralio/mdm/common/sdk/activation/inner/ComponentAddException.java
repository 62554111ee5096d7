/*
 * Checked, message-only exception that Composite.add throws when given a null child.
 */
package com.velralio.mdm.common.sdk.activation.inner;

/**
 *		Compositeへの子要素の追加に失敗した場合の例外
 */
public class ComponentAddException extends Exception {

	private static final long serialVersionUID = 5176305931532766382L;

	public ComponentAddException(String message) {
		super(message);
	}
}
