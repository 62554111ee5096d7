/*
 * Request for the component judgement: communication settings, request parameters, and one
 * ComponentFeed per device. Feeds are appended through addComponentFeed in call order into a list
 * that starts empty, and getComponentFeedList returns that live list, so changes made through it
 * show up here.
 */
package com.velralio.mdm.common.sdk.activation.bean.inner;

import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * コンポーネントの判定(validityVerification)のリクエスト情報。
 */
public class RequestComponentInfo {

	/** 通信設定 */
	private RestCommunicationInfo restCommunicationInfo;

	/** リクエストパラメータ */
	private RequestParameter requestParameter;

	/** デバイスごとのフィード */
	private List<ComponentFeed> componentFeedList = new ArrayList<ComponentFeed>();

	public RestCommunicationInfo getRestCommunicationInfo() {
		return restCommunicationInfo;
	}

	public void setRestCommunicationInfo(RestCommunicationInfo restCommunicationInfo) {
		this.restCommunicationInfo = restCommunicationInfo;
	}

	public RequestParameter getRequestParameter() {
		return requestParameter;
	}

	public void setRequestParameter(RequestParameter requestParameter) {
		this.requestParameter = requestParameter;
	}

	/**
	 * No check is made, so null feeds and the same feed added twice are both kept.
	 */
	public void addComponentFeed(ComponentFeed componentFeed) {
		this.componentFeedList.add(componentFeed);
	}

	public List<ComponentFeed> getComponentFeedList() {
		return componentFeedList;
	}
}
