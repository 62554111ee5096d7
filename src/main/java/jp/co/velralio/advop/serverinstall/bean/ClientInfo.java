/*
 * Makes the SDK RequestParameter usable as a serializable type in this package without adding
 * fields or behaviour.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;

import java.io.Serializable;

public class ClientInfo extends RequestParameter implements Serializable{

	private static final long serialVersionUID = 1397900083992004234L;

	public ClientInfo() {
	}
}
