/*
 * Fills a ResponseProductKeyInfo from SAX events for a nested feed, entry, productKeyInfo,
 * productIdInfo, lockCodeList document. startElement marks the open container (currentTag, with
 * its enclosing parentTag) or the leaf being read. characters buffers the leaf text, and
 * endElement flushes it into the temporary object for the current container. When a container
 * closes, its temporary object is attached to the one a level up and replaced, so each finished
 * object is linked in before its next sibling starts.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.LockCode;
import com.velralio.mdm.common.sdk.activation.bean.ProductIdInfo;
import com.velralio.mdm.common.sdk.activation.bean.ProductKeyEntry;
import com.velralio.mdm.common.sdk.activation.bean.ProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 商品鍵情報応答xmlをパースするクラス。
 * xmlをパースして商品鍵情報応答(ResponseProductKeyInfo)に格納する。
 */
class SdkActivationParserProductKeyInfo extends DefaultHandler
{
	/**
	 * Caller-supplied result; it receives feed-level fields and each finished entry.
	 */
	private ResponseProductKeyInfo parse_data = null;
	ISdkActivationLogger logger = null;

	/**
	 * One temporary object per nesting level, filled while its element is open and attached to its
	 * parent's object when it closes.
	 */
	private ProductKeyEntry tmp_entry = new ProductKeyEntry();
	private ProductKeyInfo tmp_productkeyinfo = new ProductKeyInfo();
	private ProductIdInfo tmp_productidinfo = new ProductIdInfo();
	private LockCode tmp_lockcode = new LockCode();

	SdkActivationParserProductKeyInfo(ResponseProductKeyInfo data, ISdkActivationLogger log)
	{
		parse_data = data;
		logger = log;
	}

	private StringBuffer charactersBuffer = new StringBuffer();
	/**
	 * Container enclosing currentTag; endElement checks both to tell which container is closing.
	 */
	private String parentTag = "";
	private String currentTag = "";
	private String readTag = "";
	/**
	 * True only between a start tag and the next end tag, so text is flushed for leaves and not
	 * for containers closing after their children.
	 */
	private boolean isBetweenElement = false;
	private int level = 0;

	/**
	 * 文字列バッファ出力。
	 * タグの終わりに呼び出され、タグの中に含まれる文字列を、
	 * 現在のタグ階層に応じてparse_dataまたはtmp_entryやtmp_productkeyinfoなどの
	 * 一時オブジェクトに格納する。
	 */
	private void flush() {

		String val = charactersBuffer.toString();

		if (logger.isDebugEnabled()) {
			logger.debug(indent(level,"    ")+"["+val+"]");
		}

		// activation:results sets the feed's results when feed is current but the product key's
		// results inside productKeyInfo.
		if (currentTag.equals("feed"))
		{
			if (readTag.equals("id")) {
				parse_data.setId(val);
			}
			else if (readTag.equals("title")) {
				parse_data.setTitle(val);
			}
			else if (readTag.equals("updated")) {
				parse_data.setUpdated(SdkActivationUtility.StringToDateActV13Res(val));
			}
			else if (readTag.equals("activation:results")) {
				parse_data.setResults(val);
			}
		}

		// After a productKeyInfo closes, currentTag returns to entry, so id, title and updated
		// that follow still reach the entry.
		if (currentTag.equals("entry"))
		{
			if (readTag.equals("id")) {
				tmp_entry.setId(val);
			}
			else if (readTag.equals("title")) {
				tmp_entry.setTitle(val);
			}
			else if (readTag.equals("updated")) {
				tmp_entry.setUpdated(SdkActivationUtility.StringToDateActV13Res(val));
			}
		}

		if (currentTag.equals("activation:productKeyInfo"))
		{
			if (readTag.equals("activation:productKey")) {
				tmp_productkeyinfo.setProductKey(val);
			}
			else if (readTag.equals("activation:results")) {
				tmp_productkeyinfo.setResults(val);
			}
			else if (readTag.equals("activation:groupName")) {
				tmp_productkeyinfo.setGroupName(val);
			}
			else if (readTag.equals("activation:groupId")) {
				tmp_productkeyinfo.setGroupID(val);
			}
			else if (readTag.equals("activation:licenseVolume")) {
				tmp_productkeyinfo.setLicenseVolume(val);
			}
			else if (readTag.equals("activation:licenseType")) {
				tmp_productkeyinfo.setLicenseType(val);
			}
			else if (readTag.equals("activation:licenseRemainCounts")) {
				tmp_productkeyinfo.setLicenseRemainCounts(val);
			}
			else if (readTag.equals("activation:expirationTerm")) {
				tmp_productkeyinfo.setExpirationTerm(val);
			}
		}

		if (currentTag.equals("activation:productIdInfo"))
		{
			if (readTag.equals("activation:productId")) {
				tmp_productidinfo.setProductId(val);
			}
			else if (readTag.equals("activation:title")) {
				tmp_productidinfo.setTitle(val);
			}
			else if (readTag.equals("activation:author")) {
				tmp_productidinfo.setAuthor(val);
			}
		}

		// The date and lockCode leaves of one lockCodeList fill a single LockCode, so each
		// lockCodeList yields one LockCode.
		if (currentTag.equals("activation:lockCodeList"))
		{
			if (readTag.equals("activation:date")) {
				// StringToDateActV13Res returns null when the text lacks the millisecond pattern,
				// so the date may stay null.
				tmp_lockcode.setDate(SdkActivationUtility.StringToDateActV13Res(val));
			}
			else if (readTag.equals("activation:lockCode")) {
				tmp_lockcode.setLockCode(val);
			}
		}

		//リセット
		charactersBuffer = new StringBuffer();
	}

	/**
	 * インデント文字列作成。
	 * @return 該当するレベル分のインデント値で連結された文字列
	 */
	private String indent(int level, String indentStr) {

		StringBuffer sb = new StringBuffer();

		int i;
		// Level 3 with four spaces gives twelve spaces.
		for(i=0;i<level;i++) {
			sb.append(indentStr);
		}

		return sb.toString();
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may split one text node across calls, so chunks are appended.
		charactersBuffer.append(new String(ch, start, length));
	}

	/**
	 * documentの終わりのときに呼び出される
	 */
	@Override
	public void endDocument()
	{
		if (logger.isDebugEnabled())
		{
			String log = parse_data.getTitle();
			logger.debug("document end = " + log);
		}

	}

	/**
	 * タグの終わりのときに呼び出される
	 *
	 * namespaceURI: 名前空間(xml)
	 * localName:ローカルネーム ( 名前空間なければ qName)
	 * qName: 名前space付き name
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		//文字列のbuffer出力（タグ内に何か文字列があれば）
		if (isBetweenElement)
		{
			flush();
		}
		isBetweenElement = false;

		//<entry>の終わり
		if (currentTag.equals("entry") && parentTag.equals("feed"))
		{
			if (qName.equals("entry"))
			{
				// Stored by reference, so a new entry replaces it before the next sibling is read.
				parse_data.addProductKeyEntry(tmp_entry);
				//リセット
				tmp_entry = null;
				tmp_entry = new ProductKeyEntry();
			}
		}
		//<activation:productKeyInfo>の終わり
		if (currentTag.equals("activation:productKeyInfo") && parentTag.equals("entry"))
		{
			if (qName.equals("activation:productKeyInfo"))
			{
				tmp_entry.setProductKeyInfo(tmp_productkeyinfo);
				//リセット
				tmp_productkeyinfo = null;
				tmp_productkeyinfo = new ProductKeyInfo();
			}
		}
		//<activation:productIdInfo>の終わり
		if (currentTag.equals("activation:productIdInfo") && parentTag.equals("activation:productKeyInfo"))
		{
			if (qName.equals("activation:productIdInfo"))
			{
				tmp_productkeyinfo.addProductIdInfo(tmp_productidinfo);
				//リセット
				tmp_productidinfo = null;
				tmp_productidinfo = new ProductIdInfo();
			}
		}
		//<activation:lockCodeList>の終わり
		if (currentTag.equals("activation:lockCodeList") && parentTag.equals("activation:productIdInfo"))
		{
			if (qName.equals("activation:lockCodeList"))
			{
				// tmp_lockcode is replaced at once so the next lockCodeList starts empty.
				tmp_productidinfo.addLockCode(tmp_lockcode);
				//リセット
				tmp_lockcode = new LockCode();
			}
		}

		// Hand the state back to the container holding the closing one: closing productIdInfo
		// makes productKeyInfo current with entry as parent.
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
		else if (qName.equals("activation:productKeyInfo")) {
			//親タグと現在のタグをセット
			//entry
			//  |-- activation:productKeyInfo
			parentTag = "feed";
			currentTag = "entry";
		}
		else if (qName.equals("activation:productIdInfo")) {
			//親タグと現在のタグをセット
			//activation:productKeyInfo
			//  |-- activation:productIdInfo
			parentTag = "entry";
			currentTag = "activation:productKeyInfo";
		}
		else if (qName.equals("activation:lockCodeList")) {
			//親タグと現在のタグをセット
			//activation:productIdInfo
			//  |-- activation:lockCodeList
			parentTag = "activation:productKeyInfo";
			currentTag = "activation:productIdInfo";
		}

		//リセット
		readTag = "";

		if (logger.isDebugEnabled()) {
			// Depth changes only while debug logging is on; it serves only the debug indentation.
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

		//リセット
		charactersBuffer = new StringBuffer();

		//イベントタグ種類取得
		//qName: 名前space付き name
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
		else if (qName.equals("activation:productKeyInfo")) {
			//親タグと現在のタグをセット
			//entry
			//  |-- activation:productKeyInfo
			parentTag = "entry";
			currentTag = "activation:productKeyInfo";
		}
		else if (qName.equals("activation:productIdInfo")) {
			//親タグと現在のタグをセット
			//activation:productKeyInfo
			//  |-- activation:productIdInfo
			parentTag = "activation:productKeyInfo";
			currentTag = "activation:productIdInfo";
		}
		else if (qName.equals("activation:lockCodeList")) {
			//親タグと現在のタグをセット
			//activation:productIdInfo
			//  |-- activation:lockCodeList
			parentTag = "activation:productIdInfo";
			currentTag = "activation:lockCodeList";
		}
		else {
			// Any name other than the five containers is a leaf whose text flush stores.
			readTag = qName;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(indent(level,"    ")+"<"+qName+">");
			level++;
		}

		isBetweenElement = true;
	}

}
