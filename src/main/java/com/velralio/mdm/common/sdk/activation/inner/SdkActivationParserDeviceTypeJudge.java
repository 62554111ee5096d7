/*
 * Builds a ResponseDeviceTypeJudge from SAX events. startElement records the open container (feed,
 * entry or the product-ID list) or the leaf being read. characters collects the leaf text, and
 * endElement calls flush to store it on the response or on the entry under construction. One
 * DeviceTypeJudgeResultEntry is filled while an entry is open, handed to the response when it
 * closes, and then replaced.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 端末種別判定応答情報xmlをパースするクラス。
 * xmlをパースして端末種別判定応答情報(ResponseDeviceTypeJudge)に格納する。
 */
class SdkActivationParserDeviceTypeJudge extends DefaultHandler {

	private ResponseDeviceTypeJudge parse_data = null;
	ISdkActivationLogger logger = null;

	/**
	 * Entry being filled while an entry element is open; it gets leaves whose container is entry
	 * and productIds from the match list.
	 */
	private DeviceTypeJudgeResultEntry tmp_entry = new DeviceTypeJudgeResultEntry();

	public SdkActivationParserDeviceTypeJudge(ResponseDeviceTypeJudge data, ISdkActivationLogger log) {

		parse_data = data;

		logger = log;
	}

	private StringBuffer charactersBuffer = new StringBuffer();

	private String parentTag = "";

	/**
	 * Container that decides where flush stores text: feed, entry or
	 * devicetype:deviceTypeMatchProductIdList.
	 */
	private String currentTag = "";

	private String readTag = "";

	/**
	 * True from a start tag until the next end tag, so only elements without child elements are
	 * flushed; a container closing after its children stores nothing.
	 */
	private boolean isBetweenElement = false;
	private int level = 0;
	private void flush() {

		String val = charactersBuffer.toString();

		if (logger.isDebugEnabled()) {

			logger.debug(indent(level,"    ")+"["+val+"]");
		}

		// The same leaf name goes to different targets by container: an id under feed sets the
		// response id, under entry the entry id.
		if (currentTag.equals("feed")) {

			if (readTag.equals("id")) {

				parse_data.setId(val);
			}
			else if (readTag.equals("title")) {

				parse_data.setTitle(val);
			}
			else if (readTag.equals("updated")) {

				parse_data.setUpdated(SdkActivationUtility.StringToDate(val));
			}
			else if ( readTag.equals("devicetype:responseCode") ) {

				parse_data.setResponseCode(val);
			}
		}

		if (currentTag.equals("entry")) {

			if (readTag.equals("id")) {

				tmp_entry.setId(val);
			}
			else if (readTag.equals("title")) {

				tmp_entry.setTitle(val);
			}
			else if (readTag.equals("updated")) {

				tmp_entry.setUpdated(SdkActivationUtility.StringToDate(val));
			}
			else if (readTag.equals("devicetype:serialNo")) {

				tmp_entry.setSerialNo(val);
			}
			else if (readTag.equals("devicetype:resultCode")) {

				tmp_entry.setResultCode(val);
			}
		}

		// Each productId is appended, so one entry can hold several IDs in document order.
		if (currentTag.equals("devicetype:deviceTypeMatchProductIdList")) {

			if (readTag.equals("devicetype:productId")) {
				tmp_entry.addDeviceTypeMatchProductId(val);
			}
		}

		// Start empty so this leaf's text cannot carry into the next one.
		charactersBuffer = new StringBuffer();
	}

	/**
	 * Repeats indentStr level times; level 2 with four spaces gives eight spaces, and level 0
	 * gives an empty string.
	 */
	private String indent(int level, String indentStr) {

		StringBuffer sb = new StringBuffer();

		int i;
		for(i=0;i<level;i++)
			sb.append(indentStr);

		return sb.toString();
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {

		// SAX may split one text node into several calls, so chunks are joined here.
		charactersBuffer.append(new String(ch, start, length));
	}

	@Override
	public void endDocument() {

		if (logger.isDebugEnabled()) {

			String log = parse_data.getTitle();

			logger.debug("document end = " + log);
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		//文字列のbuffer出力（タグ内に何か文字列があれば）
		if (isBetweenElement)
		{
			flush();
		}
		isBetweenElement = false;


		//<entry>の終わり
		if (qName.equals("entry"))
		{
			// The entry is stored by reference, so a new object follows; refilling the old one
			// would change the stored entry.
			parse_data.addDeviceTypeJudgeResultEntry(tmp_entry);

			//リセット
			tmp_entry = null;
			tmp_entry = new DeviceTypeJudgeResultEntry();
		}


		// Return to the enclosing element's container so later leaves are routed right; closing
		// entry goes back to feed.
		if (qName.equals("feed")) {

			//親タグと現在のタグをセット
			//feed
			//  |
			parentTag = "";
			currentTag = "feed";
		}
		else if (qName.equals("entry")) {

			//親タグと現在のタグをセット
			//feed
			//  |-- entry
			parentTag = "";
			currentTag = "feed";
		}
		else if (qName.equals("devicetype:deviceTypeMatchProductIdList")) {

			//親タグと現在のタグをセット
			//feed
			//  |-- entry
			parentTag = "feed";
			currentTag = "entry";
		}

		readTag = "";

		if (logger.isDebugEnabled()) {

			level--;

			logger.debug(indent(level,"    ")+"</"+qName+">");
		}
	}

	@Override
	public void startDocument() {

		if (logger.isDebugEnabled()) {

			logger.debug("document start");
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {

		charactersBuffer = new StringBuffer();

		if (qName.equals("feed")) {

			//親タグと現在のタグをセット
			//feed
			//  |
			parentTag = "";
			currentTag = "feed";
		}
		else if (qName.equals("entry")) {

			//親タグと現在のタグをセット
			//feed
			//  |-- entry
			parentTag = "feed";
			currentTag = "entry";
		}
		else if (qName.equals("devicetype:deviceTypeMatchProductIdList")) {

			//親タグと現在のタグをセット
			//entry
			//  |-- devicetype:deviceTypeMatchProductIdList
			parentTag = "entry";
			currentTag = "devicetype:deviceTypeMatchProductIdList";
		}
		else {

			// Any name that is not a known container is read as a leaf.
			readTag = qName;
		}

		if (logger.isDebugEnabled()) {

			logger.debug(indent(level,"    ")+"<"+qName+">");

			level++;
		}

		isBetweenElement = true;
	}

}
