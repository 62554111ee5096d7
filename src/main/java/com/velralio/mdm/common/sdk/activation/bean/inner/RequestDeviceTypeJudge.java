/*
 * Request for the device-type judgement: communication settings, request parameters, and one
 * DeviceTypeJudgeFeed per device. Feeds are appended through addDeviceTypeJudgeFeed in call order
 * into a list that starts empty, and getDeviceTypeJudgeFeedList returns that live list, so changes
 * made through it show up here.
 */
package com.velralio.mdm.common.sdk.activation.bean.inner;

import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * デバイスの判定(judgedevice)のリクエスト情報。
 */
public class RequestDeviceTypeJudge {

	/** 通信設定 */
	private RestCommunicationInfo restCommunicationInfo;

	/** リクエストパラメータ */
	private RequestParameter requestParameter;

	/** デバイスごとのフィード */
	private List<DeviceTypeJudgeFeed> deviceTypeJudgeFeedList = new ArrayList<DeviceTypeJudgeFeed>();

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
	public void addDeviceTypeJudgeFeed(DeviceTypeJudgeFeed deviceTypeJudgeFeed) {
		this.deviceTypeJudgeFeedList.add(deviceTypeJudgeFeed);
	}

	public List<DeviceTypeJudgeFeed> getDeviceTypeJudgeFeedList() {
		return deviceTypeJudgeFeedList;
	}
}
