package com.velralio.mdm.common.http.connector;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * BodyEntity abstract class.
 */
public abstract class AbstractBodyEntity {

    /**
     * @param client DefaultHttpClient
     * @param post HttpPost
     * @param log logger
     * @throws Exception common exception
     */
    protected abstract void settingProcess(DefaultHttpClient client, HttpPost post, IHttpConnectLogger log) throws Exception;

}
