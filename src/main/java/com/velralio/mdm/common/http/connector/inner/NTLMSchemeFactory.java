/*
 * Apache HttpClient auth scheme factory that builds a new NTLMScheme backed by a fresh JCIFSEngine
 * on every call. The HttpParams argument is not read.
 */
package com.velralio.mdm.common.http.connector.inner;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class NTLMSchemeFactory implements AuthSchemeFactory {

	public NTLMSchemeFactory() {
		super();
	}

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
	}
}
