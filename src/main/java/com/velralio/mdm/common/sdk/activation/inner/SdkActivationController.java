/*
 * Turns activation, deactivation, device-type, module-validity and product-key requests into XML
 * element trees. Each request is posted through a fresh SdkActivationHttpManager, and the replies
 * are parsed with SAX handlers into response beans. The list-based operations split their entries
 * into batches of at most DEVICE_LIMIT, send each batch as form values request_001, request_002
 * and so on, and return one response object per batch. Apart from the connection checks, errors
 * caught during these operations become SdkActivationException values attached per serial number
 * to the affected batch or to the whole request. Downloads take URLs from earlier validity
 * responses, map each to a file under a destination folder, and fetch it only when it is not
 * already there.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.ActivationEntry;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultOfDevice;
import com.velralio.mdm.common.sdk.activation.bean.ComponentCategory;
import com.velralio.mdm.common.sdk.activation.bean.ComponentEntry;
import com.velralio.mdm.common.sdk.activation.bean.ComponentPrefs;
import com.velralio.mdm.common.sdk.activation.bean.ComponentSystemInfo;
import com.velralio.mdm.common.sdk.activation.bean.DeviceEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.DownloadResult;
import com.velralio.mdm.common.sdk.activation.bean.LicenseInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;
import com.velralio.mdm.common.sdk.activation.bean.RequestProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityEntry;
import com.velralio.mdm.common.sdk.activation.bean.ValidityResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectPackageInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdateFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdatePackageInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.ComponentFeed;
import com.velralio.mdm.common.sdk.activation.bean.inner.DeviceTypeJudgeFeed;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationErrorCause;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Holds no per-call state beyond the logger fixed at construction; each call builds its own maps,
 * managers and parsers.
 */
public class SdkActivationController implements ISdkActivationController {

	/**
	 * Name of the response file inside the downloaded zip
	 */
	private final String responseXml   = "response.xml"; //$NON-NLS-1$
	
	/**
	 * PATH SEPARATER
	 */
	private final String localSeparater = "\\\\"; //$NON-NLS-1$
	
	/**
	 * Forward slash serves both as the URL separator and as the local path separator once
	 * backslashToSlash has run; file names, folder paths and download targets are all assembled
	 * with it.
	 */
	private final String urlSeparater  = "/"; //$NON-NLS-1$
	
	/**
	 * extend separater
	 */
	private final String extendSeparater = "."; //$NON-NLS-1$
	
	/**
	 * scheme separater
	 */
	private final String urlSchemeSeparater = "://"; //$NON-NLS-1$
	
	/**
	 * colon
	 */
	private final String colon = ":"; //$NON-NLS-1$
	
	/**
	 * underscore
	 */
	private final String underScore = "_"; //$NON-NLS-1$
	
	
	/**
	 * LOGGER
	 */
	private ISdkActivationLogger logger = null;


	/**
	 * Constructor
	 */
	public  SdkActivationController () {
		// Without a logger, an SdkActivationLoggerNull is used, so every other method calls
		// this.logger without a null check.
		this.logger = new SdkActivationLoggerNull(null);
	}

	/**
	 * Constructor
	 * @param logger logger
	 */
	public SdkActivationController(ISdkActivationLogger logger) {
		// A null logger is replaced the same way as in the no-argument constructor, keeping the
		// logger field non-null for the object's lifetime.
		if (logger == null) {
			this.logger = new SdkActivationLoggerNull(null);
		} else {
			this.logger = logger;
		}
	}
	
	
	/** Maximum number of devices sent in one request */
	private static final int DEVICE_LIMIT = 100;

	/**
	 * Activation Communication Process
	 * @param list XML List
	 * @param info Request Information
	 */
	private List<ResponseActivationInfo> activationCommunication(List<Composite> list, RequestActivationInfo info) {
		// Sends the entries in batches and returns one ResponseActivationInfo per batch, in batch
		// order; an empty list sends nothing and returns an empty list. zip counts the entries in
		// the current batch and numbers their form keys, start is the list index of the batch's
		// first entry, and batch numbers the response file. Example with 250 entries: batches
		// cover indices 0-99, 100-199 and 200-249, each keyed from request_001 upward, and three
		// responses come back.
		List<ResponseActivationInfo> ret = new ArrayList<ResponseActivationInfo>();

		int start = 0;
		Map<String, Object> map = new HashMap<String, Object>();

		// Three-digit zero padding gives keys request_001 up to request_100; DEVICE_LIMIT keeps
		// zip from going past 100, so three digits are enough.
		DecimalFormat df = new DecimalFormat("000");

		int i = 0;
		int zip = 1;
		int batch = 0;

		for (i = 0; i < list.size(); i++) {
			map.put("request_" + df.format(zip), list.get(i).writeTo(""));

			// A batch closes when the current entry is the last one or the batch already holds
			// DEVICE_LIMIT entries; at this point zip equals the batch size, which the error
			// helpers use as the range length from start.
			if (i == list.size()-1 || zip == DEVICE_LIMIT) {

				String responseFile = "";
				SdkActivationHttpManager manager = this.getSdkActivationHttpManager();
				ResponseActivationInfo response = new ResponseActivationInfo();
				batch++;


				String fname = "";
				try {
					// Each batch is downloaded to its own file, so batch 2 of res.zip goes to
					// res_2.zip and later batches do not overwrite earlier ones. A failure to
					// create the folder here lands in the same catch as a transport failure.
					fname = this.createFileName(info.getDownloadFile(), batch);
					responseFile = manager.getfile(info.getRestCommunicationInfoActivation().getUrl(), map, fname, info.getRestCommunicationInfoActivation());
				} catch (SdkActivationException e) {
					// On a transport error, every device in this batch gets the same exception,
					// and responseFile stays "" so no unzip is attempted. The response carries it as
					// well, because the caller's result code is taken from the response's exception.
					response.setException(e);
					this.activationExceptionFromComponent(response, list, start, zip, e);
				}
				if (!"".equals(responseFile)) {
					// Only a file name returned by the manager is unzipped; parse results or
					// per-device errors are added to the same response object.
					this.unZipAndParse(responseFile, response, list, start, zip);
				}

				ret.add(response);

				// zip is set to 0 and the shared increment below makes it 1, so the next entry is
				// keyed request_001 in a fresh map.
				start = i + 1;
				zip = 0;
				map = new HashMap<String, Object>();
			}
			zip++;
		}

		return ret;
	}

	/**
	 * Activation Core Processing
	 * @param info Request Information
	 */
	private List<ResponseActivationInfo> activationCore(RequestActivationInfo info) {
		List<ResponseActivationInfo> ret = null;

		//create XML
		List<Composite> list = null;
		// If building the element trees throws anything, no request is sent. A single response is
		// returned instead, carrying ERROR_CREATE_XML for every entry that has system info.
		// Otherwise the batched communication result is returned as is.
		try {
			list = this.activationCreateComposite(info);
		} catch (Exception e) {
			this.logger.error("failed to create component.", e); //$NON-NLS-1$
			ret = new ArrayList<ResponseActivationInfo>();
			this.activationExceptionFromObject(ret, info, new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_XML, "failed to create component.", e)); //$NON-NLS-1$
			return ret;
		}

		//HTTP Communication
		ret = this.activationCommunication(list, info);

		return ret;
	}

	/**
	 * Activation Create XML
	 * @param info Request Information
	 * @return XML List
	 * @throws ComponentAddException ComponentAddException
	 */
	private List<Composite> activationCreateComposite(RequestActivationInfo info) throws ComponentAddException {
		// Builds one entry element per ActivationEntry in list order, so list index i matches
		// entry i; the batch ranges used in error reporting rely on this one-to-one order.
		List<Composite> list = new ArrayList<Composite>();

		for (ActivationEntry entry: info.getActivationEntryList()) {

			Composite feed = new Composite("entry", "xmlns:activation", "http://velralio.co.jp/activation");

			feed.add(new Leaf("id", entry.getId()));
			feed.add(new Leaf("title", entry.getTitle()));

			// Any exception thrown while building the tree, including from the date conversion, is
			// caught by activationCore.
			feed.add(new Leaf("updated",  SdkActivationUtility.DateToString(entry.getUpdated())));

			// The license list element is emitted only when the list is non-null; an empty list
			// still produces an empty licenseInfoList element.
			if (entry.getLicenseInfoList() != null) {

				Composite clicenseInfoList = new Composite("activation:licenseInfoList");

				if (this.logger.isDebugEnabled()) {
					this.logger.debug("info.getLicenseInfoSize() = " + entry.getLicenseInfoList().size()); //$NON-NLS-1$
				}

				int j = 0;
				for (LicenseInfo cli: entry.getLicenseInfoList()) {

					Composite clicenseInfo = new Composite("activation:licenseInfo");

					clicenseInfo.add(new Leaf("activation:licenseUid", cli.getLicenseUid()));

					clicenseInfo.add(new Leaf("activation:productId", cli.getProductId()));

					clicenseInfo.add(new Leaf("activation:productKey", cli.getProductKey()));

					clicenseInfoList.add(clicenseInfo);
					if (this.logger.isDebugEnabled()) {
						this.logger.debug("info.getLicenseInfo i= [" + j + "] " + clicenseInfo);
					}
					j++;
				}

				feed.add(clicenseInfoList);
			}

			/**
			 * ComponentSystemInfo
			 */
			if (entry.getComponentSystemInfo() != null) {

				// The system info element declares its own component namespace. Its serialNo leaf
				// is what activationExceptionFromComponent later reads back to label per-device
				// errors.
				Composite cfs = new Composite("component:componentSystemInfo", "xmlns:component", "http://schemas.velralio.com/2007/component");

				cfs.add(new Leaf("component:modelCode", entry.getComponentSystemInfo().getModelCode()));

				cfs.add(new Leaf("component:serialNo", entry.getComponentSystemInfo().getSerialNo()));

				cfs.add(new Leaf("component:pnp", entry.getComponentSystemInfo().getPnp()));

				cfs.add(new Leaf("component:lockCode", entry.getComponentSystemInfo().getLockCode()));

				cfs.add(new Leaf("component:language", entry.getComponentSystemInfo().getLanguage()));

				cfs.add(new Leaf("component:destination", entry.getComponentSystemInfo().getDestination()));

				cfs.add(new Leaf("component:location", entry.getComponentSystemInfo().getLocation()));

				cfs.add(new Leaf("component:comment", entry.getComponentSystemInfo().getComment()));

				cfs.add(new Leaf("component:id2Code", entry.getComponentSystemInfo().getId2Code()));

				cfs.add(new Leaf("component:publicKey", entry.getComponentSystemInfo().getPublicKey()));

				/**
				 * requestRejected is only sent when it is set
				 */
				if (!(entry.getComponentSystemInfo().getRequestRejected() == null) && !"".equals(entry.getComponentSystemInfo().getRequestRejected())) {
					cfs.add(new Leaf("component:requestRejected", entry.getComponentSystemInfo().getRequestRejected()));
				}

				feed.add(cfs);
			}

			list.add(feed);
		}
		return list;
	}

	/**
	 * Adds an error result for each device of the batch
	 * @param response Response Information
	 * @param list XML
	 * @param start
	 * @param size
	 * @param e Exception
	 */
	private void activationExceptionFromComponent(ResponseActivationInfo response, List<Composite> list,
			int start, int size, SdkActivationException e) {

		// Walks list indices start to start+size-1, which are exactly the entries of one batch. An
		// entry gets an error result only if a componentSystemInfo element is found somewhere
		// beneath it and that element has a direct serialNo leaf. Other entries are skipped
		// without notice, so the result count can be lower than size.
		for (int i = start; i < start + size; i++) {

			Composite component = list.get(i);

			if (component != null) {

				Composite composite = this.searchComposite(component.getComponents(), "component:componentSystemInfo");

				if (composite != null) {

					Leaf leaf = this.searchLeaf(composite, "component:serialNo");

					if (leaf != null) {
						String serialno = leaf.getValue();

						ActivationResultOfDevice activationResultOfDevice = new ActivationResultOfDevice();
						activationResultOfDevice.setSerialNo(serialno);
						activationResultOfDevice.setException(e);

						ActivationResultEntry activationResultEntry = new ActivationResultEntry();
						activationResultEntry.setActivationResultOfDevice(activationResultOfDevice);

						response.addActivationResultEntry(activationResultEntry);
					}
				}
			}
		}
	}

	/**
	 * Adds an error result for each device of the request
	 * @param responseActivationInfoList Response List
	 * @param info
	 * @param e Exception
	 */
	private void activationExceptionFromObject(List<ResponseActivationInfo> responseActivationInfoList, RequestActivationInfo info, SdkActivationException e) {

		// Used when element building failed, so serial numbers come straight from the request
		// beans rather than from element trees. All errors go into one response object, which is
		// added to the list even when no entry has system info.
		ResponseActivationInfo response = new ResponseActivationInfo();

		for (ActivationEntry entry: info.getActivationEntryList()) {

			if (entry.getComponentSystemInfo() != null) {
				String serialno = entry.getComponentSystemInfo().getSerialNo();

				ActivationResultOfDevice activationResultOfDevice = new ActivationResultOfDevice();
				activationResultOfDevice.setSerialNo(serialno);
				activationResultOfDevice.setException(e);

				ActivationResultEntry activationResultEntry = new ActivationResultEntry();
				activationResultEntry.setActivationResultOfDevice(activationResultOfDevice);

				response.addActivationResultEntry(activationResultEntry);
			}
		}
		responseActivationInfoList.add(response);
	}

	/**
	 * Backslash to Slash
	 * @param file file
	 * @return Conversion
	 */
	private String backslashToSlash(String file) {

		String ret = null;

		if (file == null) {

			ret = null;

		} else {

			// localSeparater is the regex for one literal backslash, so each backslash becomes a
			// slash: C:\dl\res.zip gives C:/dl/res.zip. A null path stays null.
			ret = file.replaceAll(localSeparater, urlSeparater);
		}

		return ret;
	}

	/**
	 * Check Connection
	 * @param info RestCommunicationInfo
	 * @return XML
	 * @throws SdkActivationException SdkActivationException
	 */
	private String checkConnectionCore(RestCommunicationInfo info) throws SdkActivationException {

		// A fresh manager is created per check. Any SdkActivationException from it reaches the
		// caller unchanged, unlike in the batch operations.
		SdkActivationHttpManager manager = this.getSdkActivationHttpManager();

		String xml = manager.connectcheck(info.getUrl(), info);

		return xml;
	}

	/**
	 * Closes quietly: null is ignored and a failure to close is only logged, so it can run in a
	 * finally block without masking the earlier outcome.
	 */
	private void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			this.logger.error("Failed to close the InputStream. ", e); //$NON-NLS-1$
		}
	}

	/**
	 * Same quiet close for a zip archive.
	 */
	private void close(ZipFile zipFile) {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (Exception e) {
			this.logger.error("Failed to close the ZipFile. ", e); //$NON-NLS-1$
		}
	}

	/**
	 * Colon to Underscore
	 * @param ip IP
	 * @return Conversion
	 */
	private String colonToUnderScore(String ip) {

		// Replaces every colon, so host:8080/pkg/ becomes host_8080/pkg/ and a host and port can
		// form a folder name. Null stays null.
		String ret = null;

		if (ip == null) {

			ret = null;

		} else {

			ret = ip.replaceAll(colon, underScore);
		}

		return ret;
	}

	/**
	 * Create FileName
	 * @param location Location
	 * @param batchNo Batch Number
	 * @return Edited Path
	 * @throws SdkActivationException Exception
	 */
	private String createFileName(String location, int batchNo) throws SdkActivationException {
		// Derives the per-batch response file. The path is normalized and one trailing slash is
		// dropped. A dot after the last slash marks an extension, and the batch number goes before
		// it: dl/res.zip with batch 2 gives dl/res_2.zip, while dl/res gives dl/res_2. A path with
		// a dot and no slash, like res.zip, also becomes res_2.zip.
		String    path     = this.backslashToSlash(location);
		
		if (path.endsWith(this.urlSeparater)) {
			path = path.substring(0, path.length() - this.urlSeparater.length());
		}
		
		int       slshInx  = path.lastIndexOf(this.urlSeparater);
		int       extInx   = path.lastIndexOf(this.extendSeparater);
		String    dstFile  = null;
		
		if (slshInx < extInx) {
			String fname = path.substring(0, extInx) + this.underScore + batchNo;
			String ext   = path.substring(extInx);
			dstFile      = fname + ext;
			
		} else {
			dstFile      = path + this.underScore + batchNo;
		}

		// The parent folder is created only when the last slash lies past index 0. The prefix up
		// to slshInx is the same in path and dstFile, because the suffix is inserted after it. A
		// path such as /res.zip skips folder creation.
		if (slshInx > 0) {
			String dir = dstFile.substring(0, slshInx);
			
			if (!dir.endsWith(this.urlSeparater)) {
				dir = dir + urlSeparater;
			}
			
			File folder = new File(dir);  
			
			if (!folder.exists() && !folder.mkdirs()) {
				String msg =  "Failure create folder. folder[" + backslashToSlash(folder.getAbsolutePath()) + "]";
			
				this.logger.error(msg);
				
				throw new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_RESPONSE_FILE, msg);
			}
		}
	
		return dstFile;
	}

	/**
	 * Checks that a file path resolves to a location inside a folder
	 * @param folder folder (an empty string means the current folder)
	 * @param fileName file path
	 * @return true if the file lies inside the folder
	 */
	private boolean isInsideFolder(String folder, String fileName) {
		try {
			// Both paths are canonicalized, which resolves . and .. segments, before they are
			// compared. The separator appended to base stops a sibling such as dl2 from matching
			// dl. Example: folder dl/ and file dl/../x.zip resolve outside dl, giving false. Any
			// IOException also gives false.
			String base = new File("".equals(folder) ? "." : folder).getCanonicalPath(); //$NON-NLS-1$ //$NON-NLS-2$
			String target = new File(fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			this.logger.error("Failed to resolve the path. ", e); //$NON-NLS-1$
			return false;
		}
	}

	private void createFolder(String location) throws SdkActivationException {
		// Creates the folder with any missing parents and accepts a path that already exists.
		// Failure is reported as ERROR_CREATE_RESPONSE_FILE, the same cause createFileName uses.
		File folder = new File(location);
		if (!folder.exists() && !folder.mkdirs()) {
			String msg =  "Failure create folder. folder[" + backslashToSlash(folder.getAbsolutePath()) + "]";
		
			this.logger.error(msg);
			
			throw new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_RESPONSE_FILE, msg);
		}
	}

	/**
	 * Turns off external entities where the parser supports it
	 * @param factory SAXParserFactory
	 */
	private void disableExternalEntities(SAXParserFactory factory) {
		// Both features are set on the factory before newSAXParser, so parsers made from it
		// inherit them. If the implementation rejects a feature, the exception is swallowed and
		// parsing goes on with the parser's defaults. The second feature is not attempted if the
		// first one throws.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
	}

	/**
	 * toASCIIString percent-encodes non-ASCII characters, and the replacements below also encode !
	 * ' ( ) *, which URI leaves as they are. Example: a(1).zip becomes a%281%29.zip. The
	 * parentheses and asterisk are escaped in the patterns because replaceAll treats them as regex
	 * metacharacters.
	 */
	private String encodeToRFC3968(URI uri) {
		String ret = uri.toASCIIString();
		
		if (ret.indexOf("!") != -1) {
			ret = ret.replaceAll("!", "%21");
		}
		
		if (ret.indexOf("'") != -1) {
			ret = ret.replaceAll("'", "%27");
		}
		
		if (ret.indexOf("(") != -1) {
			ret = ret.replaceAll("\\(", "%28");
		}
		
		if (ret.indexOf(")") != -1) {
			ret = ret.replaceAll("\\)", "%29");
		}
		
		if (ret.indexOf("*") != -1) {
			ret = ret.replaceAll("\\*", "%2A");
		}
		
		return ret;
	}

	/**
	 * Each call returns a new manager sharing this controller's logger, so no connection object
	 * carries over between batches or operations.
	 */
	private SdkActivationHttpManager getSdkActivationHttpManager() {
		return new SdkActivationHttpManager(this.logger);
	}

	/**
	 * DeviceTypeJudge Communication Process
	 * @param list XML List
	 * @param info Request Information
	 */
	private List<ResponseDeviceTypeJudge> judgedeviceCommunication(List<Composite> list, RequestDeviceTypeJudge info) {
		// Batches like activationCommunication, but each batch is a single getinfo call. Its reply
		// is XML text parsed in memory instead of a downloaded zip, and one
		// ResponseDeviceTypeJudge is returned per batch.
		List<ResponseDeviceTypeJudge> ret = new ArrayList<ResponseDeviceTypeJudge>();

		int start = 0;
		int i = 0;
		int zip = 1;
		SdkActivationParserDeviceTypeJudge feed = null;
		Map<String, Object> map = new HashMap<String, Object>();
		DecimalFormat df = new DecimalFormat("000");

		RequestParameter request = info.getRequestParameter();

		for (i = 0; i < list.size(); i++) {
			map.put("request_" + df.format(zip), list.get(i).writeTo(""));

			if (i == list.size()-1 || zip == DEVICE_LIMIT) {
				// The client parameters are added to every batch because the map is replaced after
				// each one. os_info is put even when null, while the other three are put only when
				// non-null.
				if (request != null) {
					if (request.getCountryCode() != null) {
						map.put("country_code", request.getCountryCode());
					}
					if (request.getClientType() != null) {
						map.put("client_type", request.getClientType());
					}
					if (request.getClientVersion() != null) {
						map.put("client_version", request.getClientVersion());
					}
					map.put("os_info", request.getOsInfo());
				}
				SdkActivationHttpManager manager = this.getSdkActivationHttpManager();
				ResponseDeviceTypeJudge response = new ResponseDeviceTypeJudge();

				String xml = "";
				try {
					xml = manager.getinfo(info.getRestCommunicationInfo().getUrl(), map, info.getRestCommunicationInfo());
				} catch (SdkActivationException e) {
					// On a transport failure only per-device errors are recorded; xml stays empty,
					// so the parse step below is skipped.
					this.judgedeviceExceptionFromComponent(response,list, start, zip, e);
				}

				if (!"".equals(xml)) {
					try {
						if (this.logger.isDebugEnabled()) {
							this.logger.debug("#### Response XML Parse Start ####"); //$NON-NLS-1$
						}

						//XML Parse
						SAXParserFactory factory = SAXParserFactory.newInstance();
						this.disableExternalEntities(factory);
						SAXParser parser = factory.newSAXParser();
						// The handler fills the response directly while parsing. If parsing fails
						// part-way, the entries already added stay, and the per-device errors are
						// appended after them.
						feed = new SdkActivationParserDeviceTypeJudge (response, this.logger);
						parser.parse(new InputSource(new StringReader(xml)), feed);

						if (this.logger.isDebugEnabled()) {
							this.logger.debug("#### Response XML Parse End ####"); //$NON-NLS-1$
						}

					} catch (Exception e) {
						this.logger.error("failed to parse.", e); //$NON-NLS-1$
						this.judgedeviceExceptionFromComponent(response, list, start, zip, new SdkActivationException(SdkActivationErrorCause.ERROR_PARSE_XML, "failed to parse.", e)); //$NON-NLS-1$
					}
				}

				ret.add(response);

				start = i + 1;
				map = new HashMap<String, Object>();
				zip = 0;
			}
			zip++;
		}

		return ret;
	}

	/**
	 * DeviceTypeJudge Create XML
	 * @param info Request Information
	 * @return XML List
	 * @throws ComponentAddException ComponentAddException
	 */
	private List<Composite> judgedeviceCreateComposite(RequestDeviceTypeJudge info) throws ComponentAddException {
		// Builds one feed element per DeviceTypeJudgeFeed. A feed may hold a device-type entry
		// with one productId leaf per product ID, and an apparatus entry whose system info carries
		// only the serial number. Either entry is left out when its bean is null.
		List<Composite> list = new ArrayList<Composite>();

		for (DeviceTypeJudgeFeed feedinfo: info.getDeviceTypeJudgeFeedList()) {
			Composite feed = new Composite("feed", "xmlns", "http://www.w3.org/2005");

			feed.add(new Leaf("id", feedinfo.getId()));

			feed.add(new Leaf("title", feedinfo.getTitle()));

			feed.add(new Leaf("updated",  SdkActivationUtility.DateToString(feedinfo.getUpdated())));

			DeviceTypeJudgeEntry device = feedinfo.getDeviceTypeJudgeEntry();

			if (device != null) {

				Composite composite = new Composite("entry", "xmlns:devicetype", "http://velralio.co.jp/devicetype");

				composite.add(new Leaf("id", device.getId()));

				composite.add(new Leaf("title", device.getTitle()));

				composite.add(new Leaf("updated",  SdkActivationUtility.DateToString(device.getUpdated())));

				List<String> recordList = device.getProductIdList();

				for (String record: recordList){
					composite.add(new Leaf("devicetype:productId", record));
				}

				feed.add(composite);
			}

			DeviceEntry device2 = feedinfo.getApparatusEntry();

			if (device2 != null) {

				Composite composite = new Composite("entry", "xmlns:component", "http://schemas.velralio.com/2007/component");

				/**
				 * ComponentSystemInfo
				 */
				ComponentSystemInfo component =  device2.getComponentSystemInfo();
				if (component!= null) {

					Composite cfs = new Composite("component:componentSystemInfo");

					cfs.add(new Leaf("component:serialNo", component.getSerialNo()));

					// System info sits two levels below the feed here, which is why
					// searchComposite searches recursively when the error helpers look for the
					// serial number.
					composite.add(cfs);
				}

				feed.add(composite);
			}

			list.add(feed);
		}
		return list;
	}

	/**
	 * DeviceTypeJudgeXML
	 * @param response DeviceTypeJudge
	 * @param list XMLArray
	 * @param start
	 * @param size
	 * @param e Exception
	 */
	private void judgedeviceExceptionFromComponent(ResponseDeviceTypeJudge response, List<Composite> list, int start, int size, SdkActivationException e) {

		// Same batch walk as activationExceptionFromComponent, producing
		// DeviceTypeJudgeResultEntry objects; entries without a system info element or serialNo
		// leaf get no error.
		for (int i = start; i < start + size; i++) {

			Composite component = list.get(i);

			if (component != null) {

				Composite composite = this.searchComposite(component.getComponents(), "component:componentSystemInfo");

				if (composite != null) {

					Leaf leaf = this.searchLeaf(composite, "component:serialNo");

					if (leaf != null) {
						String serialno = leaf.getValue();

						DeviceTypeJudgeResultEntry deviceTypeJudgeResultEntry  = new DeviceTypeJudgeResultEntry ();
						deviceTypeJudgeResultEntry.setSerialNo(serialno);
						deviceTypeJudgeResultEntry.setException(e);

						response.addDeviceTypeJudgeResultEntry(deviceTypeJudgeResultEntry);
					}
				}
			}
		}
	}

	/**
	 * DeviceTypeJudgeXML
	 * @param responseDeviceTypeJudgeList DeviceTypeJudge
	 * @param info
	 * @param e Exception
	 */
	private void judgedeviceExceptionFromObject(List<ResponseDeviceTypeJudge> responseDeviceTypeJudgeList, RequestDeviceTypeJudge info, SdkActivationException e) {

		// Called when element building failed. Serial numbers come from each feed's apparatus
		// entry, and feeds without one, or without system info, get no error entry.
		ResponseDeviceTypeJudge response = new ResponseDeviceTypeJudge();

		for (DeviceTypeJudgeFeed feedinfo: info.getDeviceTypeJudgeFeedList()) {

			DeviceEntry device = feedinfo.getApparatusEntry();

			if(device != null) {

				ComponentSystemInfo component =  device.getComponentSystemInfo();

				if (component != null) {
					String serialno = component.getSerialNo();

					DeviceTypeJudgeResultEntry deviceTypeJudgeResultEntry  = new DeviceTypeJudgeResultEntry ();
					deviceTypeJudgeResultEntry.setSerialNo(serialno);
					deviceTypeJudgeResultEntry.setException(e);

					response.addDeviceTypeJudgeResultEntry(deviceTypeJudgeResultEntry);
				}
			}
		}
		responseDeviceTypeJudgeList.add(response);
	}

	/**
	 * Download URL Add
	 * @param responseDownload ResponseDownload
	 */
	private void makeDownloadList(ResponseDownloadInfo responseDownload) {

		// Appends a DownloadResult for every selected or update package and firmware item whose
		// title and location are both non-empty, using the location as the URL. Items are added
		// per validity result in this order: select packages, select firmware, update packages,
		// update firmware. Duplicate locations are not merged.
		for (ResponseComponentInfo responseComponent : responseDownload.getResponseComponentInfoList()) {

			for (ValidityResultEntry result : responseComponent.getValidityResultEntryList()) {

				for (ValiditySelectPackageInfo select : result.getValiditySelectPackageInfoList()) {

					if (select.getTitle() != null && !"".equals(select.getTitle())
							&& select.getLocation() != null && !"".equals(select.getLocation())) {

						DownloadResult download = new DownloadResult();

						download.setUrl(select.getLocation());

						responseDownload.addDownloadInfo(download);

					}
				}

				for (ValiditySelectFirmwareInfo select : result.getValiditySelectFirmwareInfoList()) {

					if (select.getTitle() != null && !"".equals(select.getTitle())
							&& select.getLocation() != null && !"".equals(select.getLocation())) {

						DownloadResult download = new DownloadResult();

						download.setUrl(select.getLocation());

						responseDownload.addDownloadInfo(download);

					}
				}

				for (ValidityUpdatePackageInfo update : result.getValidityUpdatePackageInfoList()) {

					if (update.getTitle() != null && !"".equals(update.getTitle())
							&& update.getLocation() != null && !"".equals(update.getLocation())) {

						DownloadResult download = new DownloadResult();

						download.setUrl(update.getLocation());

						responseDownload.addDownloadInfo(download);

					}
				}

				for (ValidityUpdateFirmwareInfo update : result.getValidityUpdateFirmwareInfoList()) {

					if (update.getTitle() != null && !"".equals(update.getTitle())
							&& update.getLocation() != null && !"".equals(update.getLocation())) {

						DownloadResult download = new DownloadResult();

						download.setUrl(update.getLocation());

						responseDownload.addDownloadInfo(download);

					}
				}

			}

		}

	}

	/**
	 * Search Composite
	 * @param list Summary Array
	 * @param name Name
	 * @return Search
	 */
	private Composite searchComposite(List<Component> list, String name) {

		// Depth-first search that checks each child Composite before descending into it and
		// returns the first match in document order. Leaf children are skipped, and a null list or
		// name gives null.
		if (list == null || name == null) {

			return null;
		}

		for (Component component: list) {
			Composite composite = null;

			if (!(component instanceof Composite)) {
				continue;
			}
			composite = (Composite) component;
			if (name.equals(composite.getName())) {
				return composite;
			}
			composite = this.searchComposite(composite.getComponents(), name);
			if (composite != null) {
				return composite;
			}
		}
		return null;
	}

	/**
	 * Search Leaf
	 * @param composite Summary
	 * @param name Name
	 * @return Found Leaf or null
	 */
	private Leaf searchLeaf(Composite composite, String name) {

		// Looks only at the direct children of the composite, not deeper; the first child with the
		// name that is a Leaf is returned.
		if (composite == null || name == null) {

			return null;
		}

		for (Component leaf: composite.getComponents()) {
			Leaf  ret  = null;

			if (name.equals(leaf.getName()) && leaf instanceof Leaf) {
				ret = (Leaf)leaf;
				return ret;
			}

		}

		return null;
	}

	private void unZipAndParse(String file, ResponseActivationInfo response, List<Composite> list, int start, int size) {
		// The download path is recorded before the archive is opened, so the caller sees which
		// file was involved even when unzipping fails.
		response.setDownloadFile(backslashToSlash(new File(file).getAbsolutePath()));
		ZipFile zipFile = null;
		InputStream is = null;
		try {
			File responseFile = new File(file);
		
			zipFile = new ZipFile(responseFile);
		
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry ze = entries.nextElement();
			
				// Only an entry named exactly response.xml at the archive root is read, and the
				// first match wins.
				if (!ze.isDirectory() && responseXml.equals(ze.getName())) {
					is = zipFile.getInputStream(ze);
					break;
				}
			}

			// no response file in the archive: nothing to parse
			if (is == null) {
				// A missing response.xml leaves the response with no entries and no error; the
				// finally block still closes the archive.
				return;
			}
 
			try {
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("#### Response XML Parse Start ####"); //$NON-NLS-1$
				}
			
				//XML Parse
				SAXParserFactory factory = SAXParserFactory.newInstance();
				this.disableExternalEntities(factory);
				SAXParser parser = factory.newSAXParser();
				
				SdkActivationParserActivationInfo feed = new SdkActivationParserActivationInfo(response, this.logger);
				
				parser.parse(is, feed);
			
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("####  Response XML Parse End ####"); //$NON-NLS-1$
				}
				
			} catch (Exception e) {
				this.logger.error("failed to parse.", e); //$NON-NLS-1$
				// Parse failures are kept apart from archive failures: this inner catch gives
				// ERROR_PARSE_XML, while the outer one gives ERROR_READ_ZIP for failures opening
				// or listing the archive.
				this.activationExceptionFromComponent(response, list, start, size, new SdkActivationException(SdkActivationErrorCause.ERROR_PARSE_XML, "failed to parse.", e)); //$NON-NLS-1$
			}

			
		} catch (Exception e) {
			this.logger.error("failed to unzip.", e); //$NON-NLS-1$
			this.activationExceptionFromComponent(response, list, start, size, new SdkActivationException(SdkActivationErrorCause.ERROR_READ_ZIP, "failed to unzip.", e)); //$NON-NLS-1$
		} finally {
			// The archive is closed before the stream. ZipFile.close also closes streams obtained
			// from it, and the second close only logs if it fails.
			this.close(zipFile);
			this.close(is);
		}
	}
	
	/**
	 * VerifyModuleList Communication Process
	 * @param list XML List
	 * @param info Request Information
	 */
	private List<ResponseComponentInfo> validityVerificationCommunication(List<Composite> list, RequestComponentInfo info) {
		// Same batching, client parameters and in-memory parsing as judgedeviceCommunication, with
		// SdkActivationParserComponentInfo filling one ResponseComponentInfo per batch.
		List<ResponseComponentInfo> ret = new ArrayList<ResponseComponentInfo>();

		int start = 0;
		int i = 0;
		int zip = 1;
		SdkActivationParserComponentInfo feed = null;
		Map<String, Object> map = new HashMap<String, Object>();

		DecimalFormat df = new DecimalFormat("000");

		RequestParameter request = info.getRequestParameter();

		for (i = 0; i < list.size(); i++) {
			map.put("request_" + df.format(zip), list.get(i).writeTo(""));

			if (i == list.size()-1 || zip == DEVICE_LIMIT) {

				if (request != null) {
					if (request.getCountryCode() != null) {
						map.put("country_code", request.getCountryCode());
					}
					if (request.getClientType() != null) {
						map.put("client_type", request.getClientType());
					}
					if (request.getClientVersion() != null) {
						map.put("client_version", request.getClientVersion());
					}
					map.put("os_info", request.getOsInfo());
				}
				SdkActivationHttpManager manager = this.getSdkActivationHttpManager();
				ResponseComponentInfo response = new ResponseComponentInfo();

				String xml = "";
				try {
					xml = manager.getinfo(info.getRestCommunicationInfo().getUrl(), map, info.getRestCommunicationInfo());
				} catch (SdkActivationException e) {
					this.validityVerificationExceptionFromComponent(response, list, start, zip, e);
				}

				if (!"".equals(xml)) {
					try {
						if (this.logger.isDebugEnabled()) {
							this.logger.debug("#### Response XML Parse Start ####"); //$NON-NLS-1$
						}

						//XML Parse
						SAXParserFactory factory = SAXParserFactory.newInstance();
						this.disableExternalEntities(factory);
						SAXParser parser = factory.newSAXParser();
						feed = new SdkActivationParserComponentInfo (response, this.logger);
						parser.parse(new InputSource(new StringReader(xml)), feed);

						if (this.logger.isDebugEnabled()) {
							this.logger.debug("#### Response XML Parse End ####"); //$NON-NLS-1$
						}

					} catch (Exception e) {
						this.logger.error("failed to parse.", e); //$NON-NLS-1$
						this.validityVerificationExceptionFromComponent(response, list, start, zip, new SdkActivationException(SdkActivationErrorCause.ERROR_PARSE_XML, "failed to parse.", e)); //$NON-NLS-1$
					}
				}

				ret.add(response);

				start = i + 1;
				map = new HashMap<String, Object>();
				zip = 0;
			}
			zip++;
		}

		return ret;
	}

	/**
	 * VerifyModuleList Core Processing
	 * @param info Request Information
	 */
	private List<ResponseComponentInfo> validityVerificationCore(RequestComponentInfo info, boolean isUpdate) {
		List<ResponseComponentInfo> ret = null;

		//create XML
		List<Composite> list = null;
		// isUpdate only controls whether the moduleId leaf is written. A build failure returns a
		// single response carrying ERROR_CREATE_XML for each feed that has system info.
		try {
			list = this.validityVerificationCreateComposite(info, isUpdate);
		} catch (Exception e) {
			this.logger.error("failed to create component.", e); //$NON-NLS-1$
			ret = new ArrayList<ResponseComponentInfo>();
			this.validityVerificationExceptionFromObject(ret, info, new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_XML, "failed to create component.", e)); //$NON-NLS-1$
			return ret;
		}

		//HTTP Communication
		ret = this.validityVerificationCommunication(list, info);

		return ret;
	}

	/**
	 * VerifyModuleList Create XML
	 * @param info Request Information
	 * @return XML List
	 * @throws ComponentAddException ComponentAddException
	 */
	private List<Composite> validityVerificationCreateComposite(RequestComponentInfo info, boolean isUpdate) throws ComponentAddException {
		// One feed per ComponentFeed, holding up to three kinds of entry: the validity entry with
		// product IDs, the apparatus entry with system info, and one entry per non-null installed
		// component.
		List<Composite> list = new ArrayList<Composite>();

		for (ComponentFeed feedinfo: info.getComponentFeedList()) {
			Composite feed = new Composite("feed", "xml:lang", "en", "xmlns", "http://www.w3.org/2005/Atom");

			ValidityEntry validity = feedinfo.getValidityEntry();

			if (validity != null) {

				Composite composite = new Composite("entry", "xmlns", "http://www.w3.org/2005/Atom", "xmlns:validity", "http://velralio.co.jp/validity");

				for (String productId: validity.getProductIdList()) {
					composite.add(new Leaf("validity:productId", productId));
				}

				// moduleId is sent only for update checks and only when non-empty.
				if (isUpdate) { 
					if (validity.getModuleId() != null && !"".equals(validity.getModuleId())) {
						composite.add(new Leaf("validity:moduleId", validity.getModuleId()));
					}
				}				
				
				feed.add(composite);
			}

			DeviceEntry device2 = feedinfo.getApparatusEntry();

			if (device2 != null) {

				Composite composite = new Composite("entry", "xmlns:component", "http://schemas.velralio.com/2007/component");

				ComponentSystemInfo component =  device2.getComponentSystemInfo();

				if (component != null) {

					Composite cfs = new Composite("component:componentSystemInfo");

					cfs.add(new Leaf("component:modelCode", component.getModelCode()));

					cfs.add(new Leaf("component:serialNo", component.getSerialNo()));

					cfs.add(new Leaf("component:language", component.getLanguage()));

					cfs.add(new Leaf("component:id2Code", component.getId2Code()));

					// Heap and stack sizes are written as text with String.valueOf.
					cfs.add(new Leaf("component:heapSize", String.valueOf(component.getHeapSize())));

					cfs.add(new Leaf("component:stackSize", String.valueOf(component.getStackSize())));

					composite.add(cfs);
				}

				feed.add(composite);
			}
			
			
			List<ComponentEntry> componentEntry = feedinfo.getComponentEntryList();

			// Null component entries are skipped, so a feed can hold fewer component entries than
			// the list has items.
			for (ComponentEntry entry: componentEntry) {
				if (entry!= null) {

					Composite composite = new Composite("entry", "xmlns:component", "http://schemas.velralio.com/2007/component");

					composite.add(new Leaf("title", entry.getTitle()));

					/**
					 * add ComponentCategory
					 */
					ComponentCategory category = entry.getComponentCategory();
					if(category != null) {
						// The category is a leaf with term and scheme attributes rather than child
						// elements.
						Leaf leaf = new Leaf("category");
						leaf.addAttributes("term", category.getTerm());
						leaf.addAttributes("scheme", category.getScheme());
						composite.add(leaf);
					}

					/**
					 * add componentPrefs
					 */

					ComponentPrefs prefs = entry.getComponentPrefs();

					if(prefs != null) {

						Composite cp = new Composite("component:componentPrefs");

						// Only one of productId and moduleId is sent. A non-empty productId wins;
						// otherwise moduleId is written even if it is null or empty.
						if (prefs.getProductId() != null && !"".equals(prefs.getProductId())) {
							cp.add(new Leaf("component:productId", prefs.getProductId()));
						} else {
							cp.add(new Leaf("component:moduleId", prefs.getModuleId()));
						}


						if (prefs.getPartNo() != null && !"".equals(prefs.getPartNo())) {
							cp.add(new Leaf("component:partNo", prefs.getPartNo()));
						}

						// version is always written, while partNo and activated are written only
						// when non-empty.
						cp.add(new Leaf("component:version", prefs.getVersion()));

						if (prefs.getActivated() != null && !"".equals(prefs.getActivated())) {
							cp.add(new Leaf("component:activated", prefs.getActivated()));
						}

						composite.add(cp);
					}

					feed.add(composite);

				}
			}

			list.add(feed);
		}
		return list;
	}

	/**
	 * VerifyModuleListXML
	 * @param response VerifyModuleList
	 * @param list XMLArray
	 * @param start
	 * @param size
	 * @param e Exception
	 */
	private void validityVerificationExceptionFromComponent(ResponseComponentInfo response, List<Composite> list, int start, int size, SdkActivationException e) {

		// Batch walk producing ValidityResultEntry errors, matched to devices by the serialNo leaf
		// of each entry's system info.
		for (int i = start; i < start + size; i++) {

			Composite component = list.get(i);

			if (component != null) {

				Composite composite = this.searchComposite(component.getComponents(), "component:componentSystemInfo");

				if (composite != null) {

					Leaf leaf = this.searchLeaf(composite, "component:serialNo");

					if (leaf != null) {
						String serialno = leaf.getValue();

						ValidityResultEntry validityResultEntry = new ValidityResultEntry();
						validityResultEntry.setSerialNo(serialno);
						validityResultEntry.setException(e);

						response.addValidityResultEntry(validityResultEntry);

					}
				}
			}
		}
	}

	/**
	 * VerifyModuleList XML
	 * @param responseList VerifyModuleList
	 * @param info
	 * @param e Exception
	 */
	private void validityVerificationExceptionFromObject(List<ResponseComponentInfo> responseList, RequestComponentInfo info, SdkActivationException e) {

		// Build-failure variant: serial numbers are read from each feed's apparatus bean, and one
		// response holds all of them.
		ResponseComponentInfo response = new ResponseComponentInfo();

		for (ComponentFeed feedinfo: info.getComponentFeedList()) {

			DeviceEntry device = feedinfo.getApparatusEntry();

			if (device != null) {

				ComponentSystemInfo component =  device.getComponentSystemInfo();

				if (component != null) {
					String serialno = component.getSerialNo();

					ValidityResultEntry validityResultEntry = new ValidityResultEntry();
					validityResultEntry.setSerialNo(serialno);
					validityResultEntry.setException(e);

					response.addValidityResultEntry(validityResultEntry);

				}
			}
		}
		responseList.add(response);
	}

	/**
	 * Activation API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public List<ResponseActivationInfo> activation(RequestActivationInfo info) {
		
		// Runs the batched activation path; errors are reported inside the returned responses
		// rather than thrown.
		return this.activationCore(info);
	}

	/**
	 * Check Connection API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public String checkConnectionToActivationServer(RestCommunicationInfo info) throws SdkActivationException {
		
		// All three connection checks share checkConnectionCore and differ only in the
		// RestCommunicationInfo passed in.
		return this.checkConnectionCore(info);
	}

	/**
	 * Check Connection API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public String checkConnectionToComponentServer(RestCommunicationInfo info) throws SdkActivationException {
		
		return this.checkConnectionCore(info);
	}

	/**
	 * Check Connection API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public String checkConnectionToGlobalServer(RestCommunicationInfo info) throws SdkActivationException {
		
		return this.checkConnectionCore(info);
	}

	/**
	 * De Activation API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public List<ResponseActivationInfo> deActivation(RequestActivationInfo info) {
		
		// Takes the same code path as activation; any difference comes from the request info
		// passed in, such as its URL and entries.
		return this.activationCore(info);
	}

	/**
	 * Download API
	 * @param info Request Information
	 * @param responseDownload Response Information
	 */
	@Override
	public void downloadComponent(RequestDownloadInfo info, ResponseDownloadInfo responseDownload) {

		// First collects URLs from the validity results already stored in responseDownload, then
		// updates each DownloadResult in place. status tells whether the file was already on disk,
		// and result whether it is available after this call. A freshly downloaded file ends with
		// status false and result true.
		this.makeDownloadList(responseDownload);

		List<DownloadResult> downloadResultList = responseDownload.getDownloadInfoList();
		
		String rootPath = "";
		
		// Without a destination folder, rootPath stays empty and files go relative to the working
		// directory. With one, backslashes become slashes and a trailing slash is ensured, so path
		// pieces can be joined by simple concatenation.
		if (info.getDownloadDestinationFolder() != null) {
			rootPath = this.backslashToSlash(info.getDownloadDestinationFolder());
			if (!rootPath.endsWith(this.urlSeparater)) {
				rootPath = rootPath + this.urlSeparater;
			}
			try {
				this.createFolder(rootPath);
			} catch (SdkActivationException e) {
				
				// If the root folder cannot be created, every result fails with that exception and
				// nothing is downloaded.
				for (DownloadResult result: downloadResultList) {
					result.setStatus(false);
					result.setResult(false);
					result.setException(e);
				}

				return;
			}
		} 

		for (DownloadResult result: downloadResultList) {

			String url = result.getUrl();
			
			URI uri = null;
			String convertURL = null;
			
			try {
				
				// With a null scheme the whole URL is passed as the scheme-specific part, so the
				// constructor quotes characters that are illegal in a URI, such as spaces, before
				// the extra encoding step.
				uri = new URI(null, url, null);
				
				convertURL = this.encodeToRFC3968(uri);
				
			} catch (URISyntaxException e) {
				
				this.logger.error("Failed to parse of URI.", e); //$NON-NLS-1$
				
			}

			// A URL that failed to parse, or that has neither a slash nor ://, is rejected without
			// an exception attached.
			if (convertURL == null || (convertURL.indexOf(this.urlSeparater) < 0 && convertURL.indexOf(this.urlSchemeSeparater) < 0)) {

				this.logger.error("invalide url. url[" + convertURL + "]");

				result.setStatus(false);
				result.setResult(false);

				continue;
			}
			
			int endInx = convertURL.lastIndexOf(this.urlSchemeSeparater) + this.urlSchemeSeparater.length();
			
			int fileInx = convertURL.lastIndexOf(this.urlSeparater);
	
			String ip = colonToUnderScore(convertURL.substring(endInx, fileInx + this.urlSeparater.length()));

			int sbstringInx = convertURL.lastIndexOf(this.urlSeparater);

			String sbsfile = convertURL.substring(sbstringInx + this.urlSeparater.length());

			// The target is checked against rootPath after canonicalization and before any folder
			// is created. A URL whose path pieces resolve outside the root, for instance through
			// .., is refused.
			if (!this.isInsideFolder(rootPath, rootPath + ip + sbsfile)) {

				this.logger.error("invalide url. url[" + convertURL + "]");

				result.setStatus(false);
				result.setResult(false);

				continue;
			}

			try {
				// Creates the host and path folders beneath the root; a failure here affects only
				// this result.
				this.createFolder(rootPath + ip);
			} catch (SdkActivationException e) {

				result.setStatus(false);
				result.setResult(false);
				result.setException(e);

				continue;
			}

			
			String fileName = rootPath + ip + sbsfile;
			
			File file = new File(fileName);

			// An existing regular file counts as already downloaded, and no request is made for
			// it.
			if (file.exists() && file.isFile()){

				result.setStatus(true);
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("file check : filename = [" + fileName + "] exists !!" ); //$NON-NLS-1$
				}

				result.setResult(true);
				result.setFilePath(backslashToSlash(file.getAbsolutePath()));

			} else {
				result.setStatus(false);
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("file check : filename = [" + fileName + "] not exists !!" ); //$NON-NLS-1$
				}
			}
			
			if (!result.getStatus()) {
				SdkActivationHttpManager manager = this.getSdkActivationHttpManager();
				int code = -1;
				try {
					// A return code of 0 means success. Any other code, or an exception that
					// leaves code at -1, marks the result false, and the exception is kept on the
					// result.
					code = manager.download(convertURL, fileName, info.getRestCommunicationInfoDownloadComponent());
				} catch (SdkActivationException e) {
					result.setException(e);
				}

				if (code == 0) {
					result.setResult(true);
					result.setFilePath(backslashToSlash(new File(fileName).getAbsolutePath()));
				} else {
					result.setResult(false);
				}
			}
		}

	}

	/**
	 * Get ProductInfo API
	 * @param info Request Information
	 * @return ProductInfo Information
	 */
	@Override
	public ResponseProductKeyInfo getProductKeyInfo(RequestProductKeyInfo info) {
		
		// Sends a single request_001 entry with no batching and returns one response. An error
		// while building, sending or parsing is stored on the response and stops further steps. An
		// empty reply returns the response with no exception set.
		ResponseProductKeyInfo response = new ResponseProductKeyInfo();

		Map<String, Object> map = new HashMap<String, Object>();

		String xml = "";

		Composite compositeRoot = new Composite("entry", "xmlns:activation", "http://velralio.co.jp/activation");

		try {

			compositeRoot.add(new Leaf("id", info.getId()));
			compositeRoot.add(new Leaf("title", info.getTitle()));
			compositeRoot.add(new Leaf("updated",  SdkActivationUtility.DateToString(info.getUpdated())));
			compositeRoot.add(new Leaf("activation:language", info.getLanguage()));

			for (String productKey: info.getProductKeyList()) {
				// Every product key is passed through SdkActivationUtility.removeHyphen before
				// being written as its own productKey leaf.
				compositeRoot.add(new Leaf("activation:productKey", SdkActivationUtility.removeHyphen(productKey)));
			}
		} catch (Exception e) {
			this.logger.error("failed to create component.", e); //$NON-NLS-1$
			response.setException(new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_XML, "failed to create component.", e));
			return response;
		}

		map.put("request_001", compositeRoot.writeTo(""));

		SdkActivationHttpManager manager = this.getSdkActivationHttpManager();
		try {
			xml = manager.getinfo(info.getRestCommunicationInfoGetProductKeyInfo().getUrl(), map, info.getRestCommunicationInfoGetProductKeyInfo());
		} catch (SdkActivationException e) {
			response.setException(e);
			return response;
		}

		if (!"".equals(xml)) {
			try {
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("#### Response XML Parse Start ####"); //$NON-NLS-1$
				}

				//XML Parse
				SAXParserFactory factory = SAXParserFactory.newInstance();
				this.disableExternalEntities(factory);
				SAXParser parser = factory.newSAXParser();
				SdkActivationParserProductKeyInfo feed = new SdkActivationParserProductKeyInfo(response, this.logger);
				// xml.getBytes() uses the platform default charset, unlike the StringReader used
				// by the other operations.
				parser.parse(new ByteArrayInputStream(xml.getBytes()), feed);

				if (this.logger.isDebugEnabled()) {
					this.logger.debug("####  Response XML Parse End ####"); //$NON-NLS-1$
				}

			} catch (Exception e) {
				this.logger.error("failed to parse.", e); //$NON-NLS-1$
				response.setException(new SdkActivationException(SdkActivationErrorCause.ERROR_PARSE_XML, "failed to parse.", e));
			}
		}

		return response;
	}

	/**
	 * DeviceTypeJudge API
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public List<ResponseDeviceTypeJudge> judgedevice(RequestDeviceTypeJudge info) {
		// Mirrors activationCore: a build failure yields one response with ERROR_CREATE_XML for
		// each feed that has system info; otherwise the batched responses are returned.
		List<ResponseDeviceTypeJudge> ret = null;

		//create XML
		List<Composite> list = null;
		try {
			list = this.judgedeviceCreateComposite(info);
		} catch (Exception e) {
			this.logger.error("failed to create component.", e); //$NON-NLS-1$
			ret = new ArrayList<ResponseDeviceTypeJudge>();
			this.judgedeviceExceptionFromObject(ret, info, new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_XML, "failed to create component.", e));
			return ret;
		}

		//HTTP Communication
		ret = this.judgedeviceCommunication(list, info);

		return ret;
	}
	
	/**
	 * VerifyModuleList API (for Install)
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public List<ResponseComponentInfo> validityVerificationToInstall(RequestComponentInfo info) {
		
		// Install checks never send moduleId.
		return this.validityVerificationCore(info,false);
	}

	/**
	 * VerifyModuleList API (for Update)
	 * @param info Request Information
	 * @return Response Information
	 */
	@Override
	public List<ResponseComponentInfo> validityVerificationToUpdate(RequestComponentInfo info) {
		
		// Update checks send moduleId when the validity entry has a non-empty one.
		return this.validityVerificationCore(info,true);
	}


}
