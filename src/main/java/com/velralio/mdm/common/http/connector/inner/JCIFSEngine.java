/*
 * NTLMEngine whose Type 1 and Type 3 message methods both return null and never throw.
 * NTLMSchemeFactory passes a new instance of it to each NTLMScheme it creates.
 */
package com.velralio.mdm.common.http.connector.inner;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class JCIFSEngine implements NTLMEngine {
	public JCIFSEngine() {
		super();
	}

	@Override
	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		return null;
	}

	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
		return null;
	}


}
