/*
 * Fills a ResponseActivationInfo from a SAX parse of nested feed, entry,
 * activation:licenseResultList and activation:licenseResult elements. startElement records which
 * of these four containers is open, or names any other element as the leaf in readTag. characters
 * buffers the leaf's text, and endElement flushes that text into the work object chosen by
 * currentTag. endElement then attaches a finished container to its parent and steps back out one
 * level. When debug is on, the tags are logged, indented by depth.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultOfDevice;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultOfProductId;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SdkActivationParserActivationInfo extends DefaultHandler {

	private ISdkActivationLogger logger = null;
	private ResponseActivationInfo parse_data = null;
	/**
	 * These are the work objects for the entry, the device list and the product result being read.
	 * Each is handed to its parent when its end tag closes, then replaced with a fresh object.
	 */
	private ActivationResultEntry tmp_activationResultEntry = new ActivationResultEntry();
	private ActivationResultOfDevice tmp_licenseResultList = new ActivationResultOfDevice();
	private ActivationResultOfProductId tmp_licenseResult = new ActivationResultOfProductId();

	/**
	 * SAX may deliver one text node in several characters calls, so the text is gathered here
	 * until flush.
	 */
	private StringBuffer charactersBuffer = new StringBuffer();

	/**
	 * currentTag is the innermost open container and parentTag the one enclosing it. readTag is
	 * the leaf element whose text is being read.
	 */
	private String parentTag = "";
	private String currentTag = "";
	private String readTag = "";

	/**
	 * This flag is true from a start tag until the next end tag. As a result only a leaf's end tag
	 * flushes text, and a container's end tag, which follows a child's end, never does.
	 */
	private boolean isBetweenElement = false;

	private int level = 0;

	public SdkActivationParserActivationInfo(ResponseActivationInfo data,
			ISdkActivationLogger logger) {
		parse_data = data;
		this.logger = logger;
	}

	private void flush() {

		String value = this.charactersBuffer.toString();

		if (logger.isDebugEnabled())
			logger.debug(indent(level, "    ") + "[" + value + "]");

		// Text goes to a setter chosen first by container, then by leaf name. For example,
		// activation:results under feed sets parse_data, but under licenseResult it sets
		// tmp_licenseResult.
		if (currentTag.equals("feed")) {
			if (readTag.equals("id"))
				parse_data.setId(value);
			else if (readTag.equals("title"))
				parse_data.setTitle(value);
			else if (readTag.equals("updated"))
				parse_data.setUpdated(SdkActivationUtility.StringToDateActV13Res(value));
			else if (readTag.equals("activation:results"))
				parse_data.setResults(value);
		}

		if (currentTag.equals("entry")) {
			if (readTag.equals("id"))
				tmp_activationResultEntry.setId(value);
			else if (readTag.equals("title"))
				tmp_activationResultEntry.setTitle(value);
			else if (readTag.equals("updated"))
				tmp_activationResultEntry.setUpdated(SdkActivationUtility.StringToDateActV13Res(value));
		}

		if (currentTag.equals("activation:licenseResultList")) {
			if (readTag.equals("activation:lockCode"))
				tmp_licenseResultList.setLockCode(value);
			else if (readTag.equals("activation:modelCode"))
				tmp_licenseResultList.setModelCode(value);
			else if (readTag.equals("activation:serialNo"))
				tmp_licenseResultList.setSerialNo(value);
			else if (readTag.equals("activation:id2Code"))
				tmp_licenseResultList.setId2Code(value);
		}

		if (currentTag.equals("activation:licenseResult")) {
			if (readTag.equals("activation:productId"))
				tmp_licenseResult.setProductId(value);
			else if (readTag.equals("activation:results"))
				tmp_licenseResult.setResults(value);
			else if (readTag.equals("activation:licenseRemain"))
				tmp_licenseResult.setLicenseRemain(value);
		}
		// The buffer is reset so the next leaf starts empty.
		this.charactersBuffer = new StringBuffer();

	}

	/**
	 * Repeats indentBase level times. For example, level 2 with four spaces gives eight spaces.
	 */
	private String indent(int level, String indentBase) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < level; i++) {
			buffer.append(indentBase);
		}

		return buffer.toString();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		this.charactersBuffer.append(new String(ch, start, length));
	}

	@Override
	public void endDocument() throws SAXException {
		if (logger.isDebugEnabled())
			logger.debug("document end = " + parse_data.getTitle());
	}

	@Override
	public void endElement(String uri, String localName, String qname)
			throws SAXException {

		// Example: for <entry><id>x</id>, the end of id flushes "x" into
		// tmp_activationResultEntry.setId. The later end of entry finds the flag false and flushes
		// nothing.
		if (isBetweenElement)
			flush();

		isBetweenElement = false;

		if (qname.equals("entry")) {
			// The finished object is attached only when both tags confirm the expected nesting,
			// and then a fresh one is started for the next sibling.
			if (currentTag.equals("entry") && parentTag.equals("feed")) {
				this.parse_data
						.addActivationResultEntry(tmp_activationResultEntry);
				tmp_activationResultEntry = new ActivationResultEntry();
			}
		}

		if (qname.equals("activation:licenseResultList")) {
			if (currentTag.equals("activation:licenseResultList")
					&& parentTag.equals("entry")) {
				this.tmp_activationResultEntry
						.setActivationResultOfDevice(tmp_licenseResultList);
				tmp_licenseResultList = new ActivationResultOfDevice();
			}
		}

		if (qname.equals("activation:licenseResult")) {
			if (currentTag.equals("activation:licenseResult")
					&& parentTag.equals("activation:licenseResultList")) {
				this.tmp_licenseResultList
						.addActivationResultOfProductId(tmp_licenseResult);
				tmp_licenseResult = new ActivationResultOfProductId();
			}
		}
		
		// After a container closes, its parent becomes the current container again. For example,
		// closing entry makes feed current.
		if (qname.equals("feed")) {
			parentTag = "";
			currentTag = "";
		} else if (qname.equals("entry")) {
			parentTag = "";
			currentTag = "feed";
		} else if (qname.equals("activation:licenseResultList")) {
			parentTag = "feed";
			currentTag = "entry";
		} else if (qname.equals("activation:licenseResult")) {
			parentTag = "entry";
			currentTag = "activation:licenseResultList";
		} 

		// After this, readTag names the element just closed, even if it was a container.
		readTag = qname;

		if (logger.isDebugEnabled()) {
			// level only moves while debug is enabled. The counts stay balanced with startElement
			// only if that setting does not change during a parse.
			level--;
			logger.debug(indent(level, "    ") + "</" + qname + ">");
		}
	}

	@Override
	public void startDocument() throws SAXException {
		if (logger.isDebugEnabled())
			logger.debug("document start");
	}

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {

		// Clearing the buffer here drops whitespace that comes before a child element, so it does
		// not prefix the child's text.
		this.charactersBuffer = new StringBuffer();

		if (qname.equals("feed")) {
			this.parentTag = "";
			this.currentTag = "feed";
		} else if (qname.equals("entry")) {
			this.parentTag = "feed";
			this.currentTag = "entry";
		} else if (qname.equals("activation:licenseResultList")) {
			this.parentTag = "entry";
			this.currentTag = "activation:licenseResultList";
		} else if (qname.equals("activation:licenseResult")) {
			this.parentTag = "activation:licenseResultList";
			this.currentTag = "activation:licenseResult";
		} else {
			this.readTag = qname;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(indent(level, "    ") + "<" + qname + ">");
			level++;
		}

		isBetweenElement = true;
	}

}
