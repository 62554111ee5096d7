/*
 * Fills a caller-supplied ResponseComponentInfo from an XML response, acting as a SAX handler that
 * receives start, text and end callbacks from a parser. startElement keeps the two innermost known
 * container names in parentTag and currentTag, and stores the name of any other element in
 * readTag; characters gathers text. endElement hands a childless element's text to flush, which
 * writes it into the scratch object chosen by the tag pair. endElement then attaches each finished
 * scratch object to its parent, replaces it with a fresh instance and restores the tag pair by
 * fixed rules.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.ComponentCategory;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityDetailErrInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityErrCauseDistributionPackage;
import com.velralio.mdm.common.sdk.activation.bean.ValidityErrCauseInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityHeapInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityMachineConfigList;
import com.velralio.mdm.common.sdk.activation.bean.ValidityNeedToFirmware;
import com.velralio.mdm.common.sdk.activation.bean.ValidityNeedToSystemCopy;
import com.velralio.mdm.common.sdk.activation.bean.ValidityResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectPackageInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityStackInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdateFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdatePackageInfo;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Webサービス連携(構成部品情報取得)
 * レスポンスのパース処理
 */
class SdkActivationParserComponentInfo extends DefaultHandler
{

	// パース結果を格納するデータ
	private ResponseComponentInfo parse_data = null;
	/**
	 * Used to log parse failures of numeric fields and, when debug is enabled, an indented trace
	 * of every tag and text value.
	 */
	private ISdkActivationLogger logger = null;

	// 有効性確認結果エントリを格納するエントリ値
	private ValidityResultEntry tmp_entry = new ValidityResultEntry();

	// ディストリビューションパッケージ情報（選択リスト）を格納する値
	private ValiditySelectPackageInfo tmp_selectPackageInfo = new ValiditySelectPackageInfo();
	 
	// ファームウェア情報（選択リスト）を格納する値
	private ValiditySelectFirmwareInfo tmp_selectFirmwareInfo = new ValiditySelectFirmwareInfo();
	 
	// ディストリビューションパッケージ情報（更新リスト）を格納する値
	private ValidityUpdatePackageInfo tmp_updatePackageInfo = new ValidityUpdatePackageInfo();
	 
	// ファームウェア情報（更新リスト）を格納する値
	private ValidityUpdateFirmwareInfo tmp_updateFirmwareInfo = new ValidityUpdateFirmwareInfo();

	// マシン構成情報を格納する値
	private ValidityMachineConfigList tmp_machineConfigList = new ValidityMachineConfigList();

	// ヒープ情報
	private ValidityHeapInfo tmp_heapInfo = new ValidityHeapInfo();

	// スタック情報
	private ValidityStackInfo tmp_stackInfo = new ValidityStackInfo();

	// 要素の文字データを蓄積するバッファ
	private StringBuffer charactersBuffer = new StringBuffer();
	
	// 有効性確認時詳細エラー情報を格納する値
	private ValidityDetailErrInfo tmp_detailErrInfo = new ValidityDetailErrInfo();

	// 有効性確認時詳細エラーにおける要因情報を格納する値 
	private ValidityErrCauseInfo tmp_errCauseInfo = new ValidityErrCauseInfo(); 

	// システムコピー情報を格納する値
	private ValidityNeedToSystemCopy tmp_needToSystemCopy = new ValidityNeedToSystemCopy(); 

	// ファームウェア更新情報を格納する値
	private ValidityNeedToFirmware tmp_needToFirmware = new ValidityNeedToFirmware(); 

	// ディストリビューションパッケージ更新情報を格納する値
	private ValidityErrCauseDistributionPackage tmp_errCauseDistPackage = new ValidityErrCauseDistributionPackage(); 

	/**
	 * Name of the container enclosing currentTag; together they pick the scratch object flush
	 * writes to, e.g. selectPackageList versus updatePackageList for the same
	 * distributionPackageInfo element.
	 */
	private String parentTag = "";
	/**
	 * Innermost known container element open at the moment; it is set only for known container
	 * names, never for leaf fields.
	 */
	private String currentTag = "";
	/**
	 * Name of the leaf element whose text is being gathered; it is cleared on every endElement so
	 * text after a close matches no field in flush.
	 */
	private String readTag = "";
	/**
	 * True from a startElement until the next endElement, so it is still true only when the
	 * element being closed had no child element; flush then runs for leaf fields but not for
	 * containers, whose buffer holds only whitespace between children.
	 */
	private boolean isBetweenElement = false;
	/**
	 * Nesting depth for the debug trace; it is moved only inside isDebugEnabled checks, so it
	 * matches the real depth only if that setting stays the same for the whole parse.
	 */
	private int level = 0;
	
	/**
	 * Attributes of elements opened since the last endElement, keyed by qualified name; flush
	 * reads term and scheme from it for category elements.
	 */
	private final HashMap<String, String> attriMap = new HashMap<String, String>();

	/**
	 * Results are written into the passed object rather than returned, so the caller reads
	 * parse_data once the parser has finished.
	 */
	SdkActivationParserComponentInfo(ResponseComponentInfo parse_data, ISdkActivationLogger logger)
	{
		super();

		this.parse_data = parse_data;
		this.logger = logger;
	}

	/**
	 * Parses a decimal int, returning 0 and logging an error when the text is not a valid int;
	 * "2048" gives 2048, while "2,048" or "3000000000" (above Integer.MAX_VALUE) give 0.
	 */
	private int StringToInt(String str)
	{
		int v = 0;
		try
		{
			v = Integer.parseInt(str);
		}
		catch (Exception e)
		{
			logger.error("fail parse.", e);
		}
		return v;
	}

	/**
	 * Routes the text gathered for the element just closed into a scratch object, picked first by
	 * the container pair and then by readTag. One leaf name can mean different fields: title under
	 * feed sets the response title, under entry the entry title, under distributionPackageInfo the
	 * package title. Pairings not listed are dropped, and the buffer is replaced at the end so the
	 * next leaf starts empty.
	 */
	private void flush()
	{
		String text = this.charactersBuffer.toString();

		if (logger.isDebugEnabled())
		{
			logger.debug(indent(level, "    ") + "[" + text + "]");
		}
		
		// Feed-level fields apply only while currentTag is feed, which holds after feed starts and
		// again after each entry closes.
		if (this.currentTag.equals("feed"))
		{
			if (this.readTag.equals("id"))
			{
				parse_data.setId(text);
			}
			else if (this.readTag.equals("title"))
			{
				parse_data.setTitle(text);
			}
			else if (this.readTag.equals("updated"))
			{
				parse_data.setUpdated(SdkActivationUtility.StringToDate(text));
			}
			else if (this.readTag.equals("validity:requestTime"))
			{
				parse_data.setRequestTime(text);
			}
			else if (this.readTag.equals("validity:responseCode"))
			{
				parse_data.setResponseCode(text);
			}
		}

		// 有効性確認結果エントリ
		if (this.currentTag.equals("entry"))
		{
			if (this.readTag.equals("id"))
			{
				tmp_entry.setId(text);
			}
			else if (this.readTag.equals("title"))
			{
				tmp_entry.setTitle(text);
			}
			else if (this.readTag.equals("updated"))
			{
				tmp_entry.setUpdated(SdkActivationUtility.StringToDate(text));
			}
			else if (this.readTag.equals("validity:requestId"))
			{
				tmp_entry.setRequestId(text);
			}
			else if (this.readTag.equals("validity:serialNo"))
			{
				tmp_entry.setSerialNo(text);
			}
			else if (this.readTag.equals("validity:resultCode"))
			{
				tmp_entry.setResultCode(text);
			}
		}
		
		// ディストリビューションパッケージ情報（選択リスト）
		if (this.parentTag.equals("validity:selectPackageList")
				&& this.currentTag.equals("validity:distributionPackageInfo"))
		{
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_selectPackageInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("category"))
			{
				// A category element carries its data in attributes, not text, so the category is
				// built from attriMap, which still holds the closing element's attributes because
				// endElement clears the map only after flush.
				ComponentCategory category = new ComponentCategory();
				category.setTerm(attriMap.get("term"));
				category.setScheme(attriMap.get("scheme"));
				tmp_selectPackageInfo.setComponentCategory(category);
			}
			else if (this.readTag.equals("validity:productId"))
			{
				tmp_selectPackageInfo.setProductId(text);
			}
			else if (this.readTag.equals("title"))
			{
				tmp_selectPackageInfo.setTitle(text);
			}
			else if (this.readTag.equals("validity:oldVersion"))
			{
				tmp_selectPackageInfo.setOldVersion(text);
			}
			else if (this.readTag.equals("validity:newVersion"))
			{
				tmp_selectPackageInfo.setNewVersion(text);
			}
			else if (this.readTag.equals("validity:fileSize"))
			{
				// An empty fileSize element leaves the size as it was instead of calling
				// StringToInt, which would log a parse error and store 0.
				if (text != null && !"".equals(text))
				{
					tmp_selectPackageInfo.setFileSize(StringToInt(text));
				}
			}
			else if (this.readTag.equals("validity:location"))
			{
				tmp_selectPackageInfo.setLocation(text);
			}
			else if (this.readTag.equals("validity:reboot"))
			{
				tmp_selectPackageInfo.setReboot(text);
			}
			else if (this.readTag.equals("validity:associatedApplicationFlag"))
			{
				tmp_selectPackageInfo.setAssociatedApplicationFlag(text);
			}
		}

		// ファームウェア情報（選択リスト）
		if (this.parentTag.equals("validity:selectFirmwareList")
				&& this.currentTag.equals("validity:firmwareInfo"))
		{
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_selectFirmwareInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("category"))
			{
				ComponentCategory category = new ComponentCategory();
				category.setTerm(attriMap.get("term"));
				category.setScheme(attriMap.get("scheme"));
				tmp_selectFirmwareInfo.setComponentCategory(category);
			}
			else if (this.readTag.equals("validity:moduleId"))
			{
				tmp_selectFirmwareInfo.setModuleId(text);
			}
			else if (this.readTag.equals("title"))
			{
				tmp_selectFirmwareInfo.setTitle(text);
			}
			else if (this.readTag.equals("validity:oldVersion"))
			{
				tmp_selectFirmwareInfo.setOldVersion(text);
			}
			else if (this.readTag.equals("validity:newVersion"))
			{
				tmp_selectFirmwareInfo.setNewVersion(text);
			}
			else if (this.readTag.equals("validity:fileSize"))
			{
				if (text != null && !"".equals(text))
				{
					tmp_selectFirmwareInfo.setFileSize(StringToInt(text));
				}
			}
			else if (this.readTag.equals("validity:location"))
			{
				tmp_selectFirmwareInfo.setLocation(text);
			}
		}

		// ディストリビューションパッケージ情報（更新リスト）
		if (this.parentTag.equals("validity:updatePackageList")
			&& this.currentTag.equals("validity:distributionPackageInfo"))
		{
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_updatePackageInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("category"))
			{
				ComponentCategory category = new ComponentCategory();
				category.setTerm(attriMap.get("term"));
				category.setScheme(attriMap.get("scheme"));
				tmp_updatePackageInfo.setComponentCategory(category);
			}
			else if (this.readTag.equals("validity:productId"))
			{
				tmp_updatePackageInfo.setProductId(text);
			}
			else if (this.readTag.equals("title"))
			{
				tmp_updatePackageInfo.setTitle(text);
			}
			else if (this.readTag.equals("validity:oldVersion"))
			{
				tmp_updatePackageInfo.setOldVersion(text);
			}
			else if (this.readTag.equals("validity:newVersion"))
			{
				tmp_updatePackageInfo.setNewVersion(text);
			}
			else if (this.readTag.equals("validity:fileSize"))
			{
				if (text != null && !"".equals(text))
				{
					tmp_updatePackageInfo.setFileSize(StringToInt(text));
				}
			}
			else if (this.readTag.equals("validity:location"))
			{
				tmp_updatePackageInfo.setLocation(text);
			}
			else if (this.readTag.equals("validity:associatedApplicationFlag"))
			{
				tmp_updatePackageInfo.setAssociatedApplicationFlag(text);
			}
		}

		// ファームウェア情報（更新リスト）
		if (this.parentTag.equals("validity:updateFirmwareList")
			&& this.currentTag.equals("validity:firmwareInfo"))
		{
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_updateFirmwareInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("category"))
			{
				ComponentCategory category = new ComponentCategory();
				category.setTerm(attriMap.get("term"));
				category.setScheme(attriMap.get("scheme"));
				tmp_updateFirmwareInfo.setComponentCategory(category);
			}
			else if (this.readTag.equals("validity:moduleId"))
			{
				tmp_updateFirmwareInfo.setModuleId(text);
			}
			else if (this.readTag.equals("title"))
			{
				tmp_updateFirmwareInfo.setTitle(text);
			}
			else if (this.readTag.equals("validity:oldVersion"))
			{
				tmp_updateFirmwareInfo.setOldVersion(text);
			}
			else if (this.readTag.equals("validity:newVersion"))
			{
				tmp_updateFirmwareInfo.setNewVersion(text);
			}
			else if (this.readTag.equals("validity:fileSize"))
			{
				if (text != null && !"".equals(text))
				{
					tmp_updateFirmwareInfo.setFileSize(StringToInt(text));
				}
			}
			else if (this.readTag.equals("validity:location"))
			{
				tmp_updateFirmwareInfo.setLocation(text);
			}
		}

		// ヒープ情報の場合
		if (this.parentTag.equals("validity:machineConfigList")
				&& this.currentTag.equals("validity:heapInfo"))
		{
			// Heap and stack values are recognized only while parentTag is machineConfigList, as
			// startElement sets it for those two elements.
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_heapInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("validity:heapSize"))
			{
				if (text != null && !"".equals(text))
				{
					tmp_heapInfo.setHeapSize(StringToInt(text));
				}
			}
		}

		// スタック情報の場合
		if (this.parentTag.equals("validity:machineConfigList")
				&& this.currentTag.equals("validity:stackInfo"))
		{
			if (this.readTag.equals("validity:instructionCode"))
			{
				tmp_stackInfo.setInstructionCode(text);
			}
			else if (this.readTag.equals("validity:stackSize"))
			{
				if (text != null && !"".equals(text))
				{
					tmp_stackInfo.setStackSize(StringToInt(text));
				}
			}
		}

		// 有効性確認時詳細エラー情報
		if (this.currentTag.equals("validity:detailErrInfo"))
		{
			if (this.readTag.equals("validity:detailErrCode"))
			{
				tmp_detailErrInfo.setDetailErrCode(text);
			}
		}

		// 有効性確認時詳細エラーにおける要因情報
		if (this.currentTag.equals("validity:errCauseInfo"))
		{
			if(this.readTag.equals("validity:errCauseCode"))
			{
				tmp_errCauseInfo.setErrCauseCode(text);
			}
		}  

		// システムコピー情報
		if (this.currentTag.equals("validity:needToSystemCopy"))
		{
			if(this.readTag.equals("validity:moduleId"))
			{
				tmp_needToSystemCopy.setModuleId(text);
			}
			else if (this.readTag.equals("validity:versionFrom"))
			{
				tmp_needToSystemCopy.setVersionFrom(text);
			}
		}   

		// ファームウェア更新情報の場合
		if (this.currentTag.equals("validity:needToFirmware"))
		{
			// The three module and version pairs go to separately numbered fields; any other name
			// under needToFirmware is ignored.
			if(this.readTag.equals("validity:moduleId1"))
			{
				tmp_needToFirmware.setModuleId1(text);
			}
			else if(this.readTag.equals("validity:versionFrom1"))
			{
				tmp_needToFirmware.setVersionFrom1(text);
			}
			else if(this.readTag.equals("validity:moduleId2"))
			{
				tmp_needToFirmware.setModuleId2(text);
			}
			else if(this.readTag.equals("validity:versionFrom2"))
			{
				tmp_needToFirmware.setVersionFrom2(text);
			}
			else if(this.readTag.equals("validity:moduleId3"))
			{
				tmp_needToFirmware.setModuleId3(text);
			}
			else if(this.readTag.equals("validity:versionFrom3"))
			{
				tmp_needToFirmware.setVersionFrom3(text);
			}
		}  

		// ディストリビューションパッケージ更新情報の場合
		if (this.currentTag.equals("validity:errCauseDistributionPackage"))
		{
			if(this.readTag.equals("validity:productId"))
			{
				tmp_errCauseDistPackage.setProductId(text);
			}
			else if(this.readTag.equals("validity:version"))
			{
				tmp_errCauseDistPackage.setVersion(text);
			}
		}  
		this.charactersBuffer = new StringBuffer();
	}

	/**
	 * Returns c repeated count times for the debug trace; a count of zero or less gives an empty
	 * string.
	 */
	private String indent(int count, String c)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			buf.append(c);
		}
		return buf.toString();
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{

		// SAX may deliver one element's text in several chunks, so each chunk is appended and the
		// whole text is read only in flush.
		String s = new String(ch, start, length);
		this.charactersBuffer.append(s);
	}

	@Override
	public void endDocument()
	{

		// Logs only; every result was already written into parse_data during the element
		// callbacks.
		if (logger.isDebugEnabled())
		{
			logger.debug("document end = " + this.parse_data.getTitle());
		}
	}

	@Override
	public void endElement(String eUri,
	                       String eLocalName,
	                       String qName)
	{
		// Runs before attriMap is cleared and before the tag pair is restored, because flush needs
		// both the attributes and the context of the element being closed.
		if (this.isBetweenElement)
		{
			flush();
		}
		this.isBetweenElement = false;
		
		// ディストリビューションパッケージ情報（選択リスト）
		if (this.parentTag.equals("validity:selectPackageList")
				&& qName.equals("validity:distributionPackageInfo"))
		{
			// parentTag still names the list opened before this item, since leaf ends leave it
			// alone; that is how the select and update lists send the same item element to
			// different collections, and the fresh instance keeps later items from overwriting the
			// one just added.
			tmp_entry.addValiditySelectPackageInfo(tmp_selectPackageInfo);
			tmp_selectPackageInfo = null;
			tmp_selectPackageInfo = new ValiditySelectPackageInfo();
		}
		// ファームウェア情報（選択リスト）
		if (this.parentTag.equals("validity:selectFirmwareList")
				&& qName.equals("validity:firmwareInfo"))
		{
			tmp_entry.addValiditySelectFirmwareInfo(tmp_selectFirmwareInfo);
			tmp_selectFirmwareInfo = null;
			tmp_selectFirmwareInfo = new ValiditySelectFirmwareInfo();
		}
		// ディストリビューションパッケージ情報（更新リスト）
		if (this.parentTag.equals("validity:updatePackageList")
			&& qName.equals("validity:distributionPackageInfo"))
		{
			tmp_entry.addValidityUpdatePackageInfo(tmp_updatePackageInfo);
			tmp_updatePackageInfo = null;
			tmp_updatePackageInfo = new ValidityUpdatePackageInfo();
		}
		// ファームウェア情報（更新リスト）
		if (this.parentTag.equals("validity:updateFirmwareList")
			&& qName.equals("validity:firmwareInfo"))
		{
			tmp_entry.addValidityUpdateFirmwareInfo(tmp_updateFirmwareInfo);
			tmp_updateFirmwareInfo = null;
			tmp_updateFirmwareInfo = new ValidityUpdateFirmwareInfo();
		}
		// マシン構成情報全体
		if (qName.equals("validity:machineConfigList"))
		{
			// machineConfigList closes after its heapInfo and stackInfo children, so it reaches
			// the entry already holding whatever they set.
			tmp_entry.setValidityMachineConfigList(tmp_machineConfigList);
			tmp_machineConfigList = null;
			tmp_machineConfigList = new ValidityMachineConfigList();
		}
		// ヒープ情報
		if (qName.equals("validity:heapInfo"))
		{
			// Heap and stack objects go to the current machine config list, which itself reaches
			// the entry only when machineConfigList closes.
			tmp_machineConfigList.setValidityHeapInfo(tmp_heapInfo);
			tmp_heapInfo = null;
			tmp_heapInfo = new ValidityHeapInfo();
		}
		// スタック情報
		if (qName.equals("validity:stackInfo"))
		{
			tmp_machineConfigList.setValidityStackInfo(tmp_stackInfo);
			tmp_stackInfo = null;
			tmp_stackInfo = new ValidityStackInfo();
		}
		// 有効性確認結果エントリ
		if (qName.equals("entry"))
		{
			// Closing entry hands the finished entry, with every list and error detail attached
			// during its children's closes, to parse_data and starts a fresh one for the next
			// entry.
			parse_data.addValidityResultEntry(tmp_entry);
			tmp_entry = null;
			tmp_entry = new ValidityResultEntry();
		}

		// システムコピー情報の場合
		if (qName.equals("validity:needToSystemCopy"))
		{
			// Cause details attach to the current errCauseInfo, which is added to the detail error
			// object when errCauseInfo closes, and that is set on the entry when detailErrInfo
			// closes; the XML must nest in that order for each piece to reach the entry.
			tmp_errCauseInfo.setValidityNeedToSystemCopy(tmp_needToSystemCopy);
			tmp_needToSystemCopy = null;
			tmp_needToSystemCopy = new ValidityNeedToSystemCopy();
		}
		
		// ファームウェア更新情報の場合
		if (qName.equals("validity:needToFirmware"))
		{
			tmp_errCauseInfo.setValidityNeedToFirmware(tmp_needToFirmware);
			tmp_needToFirmware = null;
			tmp_needToFirmware = new ValidityNeedToFirmware();
		}
		
		// ディストリビューションパッケージ更新情報の場合
		if (qName.equals("validity:errCauseDistributionPackage"))
		{
			tmp_errCauseInfo.setValidityErrCauseDistributionPackage(tmp_errCauseDistPackage);
			tmp_errCauseDistPackage = null;
			tmp_errCauseDistPackage = new ValidityErrCauseDistributionPackage();
		}
		
		// 有効性確認時詳細エラーにおける要因情報を格納する値
		if (qName.equals("validity:errCauseInfo"))
		{
			tmp_detailErrInfo.addValidityErrCauseInfo(tmp_errCauseInfo);
			tmp_errCauseInfo = null;
			tmp_errCauseInfo = new ValidityErrCauseInfo();
		}
		
		// 有効性確認時詳細エラー情報
		if (qName.equals("validity:detailErrInfo"))
		{
			// Each errCauseInfo closed earlier inside this detailErrInfo was added to the same
			// detail object before it is set on the entry here.
			tmp_entry.setValidityDetailErrInfo(tmp_detailErrInfo);
			tmp_detailErrInfo = null;
			tmp_detailErrInfo = new ValidityDetailErrInfo();
		}
		
		// Cleared on every close so the attributes of one element are not read as those of a later
		// category.
		attriMap.clear();
		
		// With only two names of context there is no stack, so each closing container restores the
		// pair its parent had by a fixed rule; closing an entry, for instance, returns to feed so
		// later feed-level id, title or updated values reach parse_data.
		if(qName.equals("feed"))
		{
			parentTag = "";
			currentTag = "feed";
		}
		else if(qName.equals("entry"))
		{
			parentTag = "";
			currentTag = "feed";
		}
		else if(qName.equals("validity:selectPackageList"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:distributionPackageInfo"))
		{
			// Closing an item moves back to its list: currentTag takes the list name from
			// parentTag, e.g. selectPackageList, and parentTag becomes entry, matching what
			// startElement set for the list.
			currentTag = parentTag;
			parentTag = "entry";
		}
		else if(qName.equals("validity:selectFirmwareList"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:firmwareInfo"))
		{
			currentTag = parentTag;
			parentTag = "entry";
		}
		else if(qName.equals("validity:updatePackageList"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:updateFirmwareList"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:machineConfigList"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:heapInfo"))
		{
			// Closing heap or stack info returns to the machine config list inside entry.
			parentTag = "entry";
			currentTag = "validity:machineConfigList";
		}
		else if(qName.equals("validity:stackInfo"))
		{
			parentTag = "entry";
			currentTag = "validity:machineConfigList";
		}
		else if(qName.equals("validity:detailErrInfo"))
		{
			parentTag = "feed";
			currentTag = "entry";
		}
		else if(qName.equals("validity:errCauseInfo"))
		{
			parentTag = "entry";
			currentTag = "validity:detailErrInfo";
		}		
		else if(qName.equals("validity:errCauseDistributionPackage")
				|| qName.equals("validity:needToSystemCopy") || qName.equals("validity:needToFirmware"))
		{
			// All three cause child elements return to errCauseInfo inside detailErrInfo.
			parentTag = "validity:detailErrInfo";
			currentTag = "validity:errCauseInfo";
		}
		
		// Text after a close belongs to no leaf until the next start sets readTag.
		this.readTag = "";
		if (logger.isDebugEnabled())
		{
			// level is lowered before logging so the closing tag lines up with its opening tag.
			level--;
			logger.debug(indent(level, "    ") + "</" + qName + ">");
		}
	}

	@Override
	public void startDocument()
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("document start");
		}
	}

	@Override
	public void startElement(String sUri,
	                         String sLocalName,
	                         String qName,
	                         Attributes attributes)
	{
		// Text gathered before this start, such as whitespace between siblings, is discarded.
		this.charactersBuffer = new StringBuffer();

		int cntAttributes = attributes.getLength();
		for (int i = 0; i < cntAttributes; i++)
		{
			// Attributes are added to the map, not swapped in, so attributes of containers opened
			// since the last close stay in it too.
			attriMap.put(attributes.getQName(i), attributes.getValue(i));
		}

        // Known container names set the context pair; every other element is treated as a leaf
        // whose name goes to readTag, leaving the context unchanged.
        if (qName.equals("feed"))
        {
            parentTag = "";
            currentTag = "feed";
        }
        else if (qName.equals("entry"))
        {
            parentTag = "feed";
            currentTag = "entry";
        }
		else if (qName.equals("validity:detailErrInfo"))
		{
			parentTag = "entry";
			currentTag = "validity:detailErrInfo";
		}
		else if (qName.equals("validity:errCauseInfo"))
		{
			parentTag = "validity:detailErrInfo";
			currentTag = "validity:errCauseInfo";
		}
		else if (qName.equals("validity:needToSystemCopy"))
		{
			parentTag = "validity:errCauseInfo";
			currentTag = "validity:needToSystemCopy";
		}
		else if (qName.equals("validity:needToFirmware"))
		{
			parentTag = "validity:errCauseInfo";
			currentTag = "validity:needToFirmware";
		}
		else if (qName.equals("validity:errCauseDistributionPackage"))
		{
			parentTag = "validity:errCauseInfo";
			currentTag = "validity:errCauseDistributionPackage";
		}
		else if(qName.equals("validity:selectPackageList"))
		{
			parentTag = "entry";
			currentTag = "validity:selectPackageList";
		}
		else if(qName.equals("validity:distributionPackageInfo"))
		{
			// The item element appears under both select and update lists, so the list just opened
			// becomes parentTag; inside updatePackageList, for example, the pair becomes
			// updatePackageList and distributionPackageInfo.
			parentTag = currentTag;
			currentTag = "validity:distributionPackageInfo";
		}
		else if(qName.equals("validity:selectFirmwareList"))
		{
			parentTag = "entry";
			currentTag = "validity:selectFirmwareList";
		}
		else if(qName.equals("validity:firmwareInfo"))
		{
			parentTag = currentTag;
			currentTag = "validity:firmwareInfo";
		}
		else if(qName.equals("validity:updatePackageList"))
		{
			parentTag = "entry";
			currentTag = "validity:updatePackageList";
		}
		else if(qName.equals("validity:updateFirmwareList"))
		{
			parentTag = "entry";
			currentTag = "validity:updateFirmwareList";
		}
		else if(qName.equals("validity:machineConfigList"))
		{
			parentTag = "entry";
			currentTag = "validity:machineConfigList";
		}
		else if(qName.equals("validity:heapInfo"))
		{
			parentTag = "validity:machineConfigList";
			currentTag = "validity:heapInfo";
		}
		else if(qName.equals("validity:stackInfo"))
		{
			parentTag = "validity:machineConfigList";
			currentTag = "validity:stackInfo";
		}
		else
		{
			this.readTag = qName;
		}
    
		// level is raised after logging so child tags print one indent deeper.
		if (logger.isDebugEnabled())
		{
			logger.debug(indent(level, "    ") + "<" + qName + ">");
			level++;
		}
		
		// Stays true until the matching endElement unless a child starts first; the child's own
		// endElement then sets it false so the parent is not flushed.
		this.isBetweenElement = true;
	}
}
