/*
 * Extracts content from zip archives for an installer. It detects an Android package by looking
 * for a manifest entry, extracts every .apk entry, extracts the first .dalp entry, reads the first
 * .lic entry as key/value pairs, and copies a nested .zip entry out of a stream into a temporary
 * file. Every extraction to disk goes through resolveEntryFile, which rejects entry names whose
 * canonical path falls outside the chosen base directory. The stream-based readers consume and
 * close the caller's stream and throw when it yields no entries at all. The path-based extractors
 * open the archive by path and differ mainly in the directory they write into.
 */
package jp.co.velralio.advop.serverinstall.util;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds no state besides the logger, so one instance can serve repeated calls.
 */
public class UnZipUtil {






	/**
	 * Prefix and suffix handed to File.createTempFile in writeLicenseZipFile, giving names such as
	 * Lic, then a generated part, then .zip.
	 */
	private static final String ZIP_FILE_PREFIX = "Lic";


	private static final String ZIP_FILE_EXT = ".zip";




	/**
	 * Extension checks are case-insensitive because each entry name is lower-cased before
	 * endsWith, so "App.APK" matches.
	 */
	private static final String APK_FILE_EXT = ".apk";


	private static final String LICENSE_FILE_EXT = ".lic";


	private static final String DALP_FILE_EXT = ".dalp";


	/**
	 * Returned by getLicenseZipFile when the archive has entries but none of them ends in .zip.
	 */
	private static final String STRING_EMPTY = "";

	/**
	 * Logging calls are not null-checked. With a null logger, any logged error raises
	 * NullPointerException, and loadApkFile2 and loadDalpFile2 fail on every call because they
	 * always log info.
	 */
	private ISdkActivationLogger logger = null;



	public UnZipUtil(ISdkActivationLogger logger) {
		this.logger = logger;
	}




	/**
	 * Passes the ZipInputStream, positioned at the current entry, to PropertyUtil and returns its
	 * map unchanged.
	 */
	private Map<String, String> loadIniFile(ZipInputStream inStream) {

		return PropertyUtil.loadPropertiesFile(inStream);

	}

	/**
	 * Builds baseDir/entryName and compares canonical paths, so "." and ".." segments are resolved
	 * first. With baseDir /x/out, the entry "a/b.apk" gives /x/out/a/b.apk and passes, while
	 * "../b.apk" resolves to /x/b.apk and throws.
	 */
	private File resolveEntryFile(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		// Without the trailing separator, a base of /x/out would also accept /x/outside/b.apk,
		// since that string starts with /x/out.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("zip entry is outside of the target dir: " + entryName);
		}
		return target;
	}


	/**
	 * Returns true as soon as one file entry looks like an Android manifest. It returns false when
	 * none does or when the archive cannot be opened or read.
	 */
	public boolean checkApkFile(String zipFilePath) {

		ZipFile zipFile = null;
		boolean ifAndroid = false;

		try {

			zipFile = new ZipFile(zipFilePath);
			Enumeration<?> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();

				// The match is case-sensitive and ignores the folder, so both
				// "AndroidManifest.xml" and "app/AndroidManifest.xml" count.
				if ((!zipEntry.isDirectory())
						&& zipEntry.getName().endsWith("AndroidManifest.xml")) {
					ifAndroid = true;
					break;
				}

			}

		} catch (IOException e) {
			// A missing or non-zip file ends up here, so the method reports false instead of
			// throwing.
			logger.error("checkApkFile " + "IOException:" + e.getMessage());
		} finally {
			if (null != zipFile) {
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.error("checkApkFile " + "IOException:" + e.getMessage());
				}
			}
		}
		return ifAndroid;
	}

	/**
	 * Walks the entries of the zipped stream and copies the first entry ending in .zip to a
	 * temporary file in filesDir, returning its path. If no entry ends in .zip it returns an empty
	 * string. If the stream has no entries, it throws.
	 */
	public String getLicenseZipFile(String filesDir,
			InputStream inStream) throws IOException {

		boolean ifZip = false;
		String tempZipFilePath = STRING_EMPTY;
		ZipInputStream zipInputStream = new ZipInputStream(inStream);
		ZipEntry zipEntry = null;

		while (null != (zipEntry = zipInputStream
				.getNextEntry())) {
			if (!ifZip) {
				ifZip = true;
			}

			try {
				if (zipEntry.getName().toLowerCase().endsWith(ZIP_FILE_EXT)) {
					// writeLicenseZipFile reads until -1, which ZipInputStream returns at the end
					// of the current entry, so only this entry's bytes are copied.
					tempZipFilePath = writeLicenseZipFile(filesDir, zipInputStream);
					// only the first zip entry is used
					break;
				}

			} finally {
				try {
					// Runs on the break path too, so the entry is closed before the loop exits.
					zipInputStream.closeEntry();

				} catch (IOException e) {
					logger.error(
							"It fails to shut ZipFileStream." + e.getMessage());
				}
			}
		}

		// Closing the ZipInputStream also closes the caller's inStream, so the caller must not
		// reuse it.
		if (null != zipInputStream) {
			zipInputStream.close();
		}

		// ifZip becomes true on the first entry of any kind, so this fires only for a stream that
		// yields no entries.
		if (!ifZip) {
			throw new IOException("stream is not zip.");
		}

		return tempZipFilePath;
	}

	/**
	 * Extracts every .apk file entry next to the zip file, keeping the entry's subfolders, and
	 * returns the written files in archive order. An IOException is logged and rethrown, and files
	 * already written stay on disk.
	 */
	public List<File> loadApkFile(String zipFilePath)
			throws IOException {

		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;
		List<File> apkFileList = new ArrayList<File>();

		zipFile = new ZipFile(zipFilePath);

		try {

			Enumeration<?> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();

				if (zipEntry.isDirectory()) {
					continue;
				}

				if (zipEntry.getName().toLowerCase().endsWith(APK_FILE_EXT)) {
					// Base is the zip's own directory, so the entry "lib/a.apk" in /d/x.zip
					// becomes /d/lib/a.apk.
					outputFile = resolveEntryFile(
							new File(new File(zipFilePath).getParent()),
							zipEntry.getName());

					File apkFileParentDir = new File(outputFile.getParent());
					if (!apkFileParentDir.exists()) {
						apkFileParentDir.mkdirs();
					}

					// Walks up from the entry's folder, granting read, write and execute to all
					// users on each level. The loop stops once the last "/" is at index 0 or
					// absent. For /d/lib it changes /d/lib, then stops at /d, so /d itself and the
					// root keep their permissions.
					while (apkFileParentDir.getPath().lastIndexOf("/") > 0) {
						apkFileParentDir.setReadable(true, false);
						apkFileParentDir.setWritable(true, false);
						apkFileParentDir.setExecutable(true, false);
						apkFileParentDir = new File(apkFileParentDir.getPath()
								.substring(0, apkFileParentDir.getPath().lastIndexOf("/")));
					}

					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));

					while (bufInputStream.available() > 0) {
						byte[] buff = new byte[1024];
						int read;
						// Copies in 1 KB chunks until read returns -1 at the end of the entry.
						while ((read = bufInputStream.read(buff)) >= 0) {
							bufOutputStream.write(buff, 0, read);
						}
					}

					bufOutputStream.flush();
					// Streams are closed per entry. The finally block closes the last pair again,
					// which covers an exception thrown mid-copy.
					bufInputStream.close();
					bufOutputStream.close();

					outputFile.setReadable(true, false);
					outputFile.setExecutable(true, false);
					outputFile.setWritable(true, false);
					apkFileList.add(outputFile);

				}

			}

		} catch (IOException e) {
			logger.error("<<Exception>>" + e.getMessage());
			throw e;
		} finally {

			if (null != bufInputStream) {
				bufInputStream.close();
			}

			if (null != bufOutputStream) {
				bufOutputStream.close();
			}

			if (null != zipFile) {
				zipFile.close();
			}

		}

		return apkFileList;

	}

	/**
	 * Same extraction as loadApkFile, but rooted at apkDir instead of the zip's directory, with
	 * each step logged.
	 */
	public List<File> loadApkFile2(String zipFilePath, String apkDir)
			throws IOException {

		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;
		List<File> apkFileList = new ArrayList<File>();

		zipFile = new ZipFile(zipFilePath);

		logger.info("loadApkFile2>zipFilePath : " + zipFilePath);
		logger.info("loadApkFile2>outApkPath : " + apkDir);

		try {

			Enumeration<?> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();

				if (zipEntry.isDirectory()) {
					continue;
				}

				if (zipEntry.getName().toLowerCase().endsWith(APK_FILE_EXT)) {
					outputFile = resolveEntryFile(
							new File(apkDir),
							zipEntry.getName());

					// This fixed app data directory is created for each .apk entry, whatever
					// apkDir is.
					File filesPath = new File(
							"/data/data/jp.co.velralio.advop.installer/cheetah/files/");
					if (!filesPath.exists()) {
						filesPath.mkdirs();
					}


					File apkFileParentDir = new File(outputFile.getParent());
					if (!apkFileParentDir.exists()) {
						logger.info("loadApkFile2>mkdir :" + apkFileParentDir.getPath());
						boolean mkdir = apkFileParentDir.mkdirs();
						logger.info("loadApkFile2>mkdir result:" + mkdir);
					}

					logger.info("loadApkFile2>outApkFile : " + outputFile.getPath());
					logger.info(
							"loadApkFile2>apkFileParentDir : " + apkFileParentDir.getPath());

					// Same upward permission walk as in loadApkFile, starting at the entry's
					// folder under apkDir.
					while (apkFileParentDir.getPath().lastIndexOf("/") > 0) {
						apkFileParentDir.setReadable(true, false);
						apkFileParentDir.setWritable(true, false);
						apkFileParentDir.setExecutable(true, false);
						apkFileParentDir = new File(apkFileParentDir.getPath()
								.substring(0, apkFileParentDir.getPath().lastIndexOf("/")));
					}

					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));

					while (bufInputStream.available() > 0) {
						byte[] buff = new byte[1024];
						int read;
						while ((read = bufInputStream.read(buff)) >= 0) {
							bufOutputStream.write(buff, 0, read);
						}
					}

					bufOutputStream.flush();
					bufInputStream.close();
					bufOutputStream.close();

					outputFile.setReadable(true, false);
					outputFile.setExecutable(true, false);
					outputFile.setWritable(true, false);
					apkFileList.add(outputFile);

				}

			}

		} catch (IOException e) {
			logger.error("<<Exception>>" + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {

			if (null != bufInputStream) {
				bufInputStream.close();
			}

			if (null != bufOutputStream) {
				bufOutputStream.close();
			}

			if (null != zipFile) {
				zipFile.close();
			}

		}

		return apkFileList;

	}

	/**
	 * Same extraction as loadApkFile, but into a "temp" folder beside the zip file, pausing
	 * between entries.
	 */
	public List<File> loadApkFileSd(String zipFilePath)
			throws IOException {

		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;
		List<File> apkFileList = new ArrayList<File>();
		File zipFileObj = null;

		zipFile = new ZipFile(zipFilePath);
		zipFileObj = new File(zipFilePath);

		try {

			Enumeration<?> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();

				// Waits 10 ms for every entry, directories included, so a large archive adds that
				// delay per entry.
				Thread.sleep(10);

				if (zipEntry.isDirectory()) {
					continue;
				}

				if (zipEntry.getName().toLowerCase().endsWith(APK_FILE_EXT)) {


					// mkdir creates only this one level. The zip's own folder already exists,
					// since the ZipFile opened above.
					File temp = new File(zipFileObj.getParent() + "/temp");

					if (!temp.exists()) {
						temp.mkdir();
					}
					String m_tempFilePath = temp.getPath() + "/" +
							zipFileObj.getName();

					// The parent of m_tempFilePath is the temp folder, so /d/x.zip with entry
					// a.apk is written to /d/temp/a.apk.
					outputFile = resolveEntryFile(
							new File(new File(m_tempFilePath).getParent()),
							zipEntry.getName());

					File apkFileParentDir = new File(outputFile.getParent());
					if (!apkFileParentDir.exists()) {
						apkFileParentDir.mkdirs();
					}


					logger.info("zipFilePath: " + zipFilePath);
					logger.info("outFilePath: " + m_tempFilePath);
					logger.info("apkFileParentDir: " + apkFileParentDir.getPath());

					while (apkFileParentDir.getPath().lastIndexOf("/") > 0) {
						apkFileParentDir.setReadable(true, false);
						apkFileParentDir.setWritable(true, false);
						apkFileParentDir.setExecutable(true, false);
						apkFileParentDir = new File(apkFileParentDir.getPath()
								.substring(0, apkFileParentDir.getPath().lastIndexOf("/")));
					}

					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));

					while (bufInputStream.available() > 0) {
						byte[] buff = new byte[1024];
						int read;
						while ((read = bufInputStream.read(buff)) >= 0) {
							bufOutputStream.write(buff, 0, read);
						}
					}

					bufOutputStream.flush();
					bufInputStream.close();
					bufOutputStream.close();

					outputFile.setReadable(true, false);
					outputFile.setExecutable(true, false);
					outputFile.setWritable(true, false);
					apkFileList.add(outputFile);

				}

			}

		} catch (IOException e) {
			logger.error("<<loadApkFile Exception>> " + e.getMessage());
			throw e;
		} catch (InterruptedException e) {
			logger.error("<<InterruptedException>>" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (null != bufInputStream) {
				bufInputStream.close();
			}

			if (null != bufOutputStream) {
				bufOutputStream.close();
			}

			if (null != zipFile) {
				zipFile.close();
			}
		}

		return apkFileList;
	}

	/**
	 * Extracts the first entry ending in .dalp next to the zip file and returns it, marked
	 * readable by all users. It returns null when the archive has entries but none match, and
	 * throws when it has none.
	 */
	public File loadDalpFile(String zipFilePath)
			throws IOException, SAXException, ParserConfigurationException {

		InputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		ZipEntry zipEntry = null;
		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;

		boolean ifDalp = false;

		// Two handles on the same file: the ZipInputStream walks entries in stream order, and the
		// ZipFile supplies the matching entry's bytes through getInputStream.
		zipFile = new ZipFile(zipFilePath);
		fileInputStream = new FileInputStream(zipFilePath);
		zipInputStream = new ZipInputStream(fileInputStream);

		while (null != (zipEntry = zipInputStream.getNextEntry())) {
			// Set for any entry, not only .dalp ones, so the final check only detects an archive
			// with no entries.
			if (!ifDalp) {
				ifDalp = true;
			}

			try {
				String fileName = zipEntry.getName();
				if (fileName.toLowerCase().endsWith(DALP_FILE_EXT)) {
					// Written beside the archive, so /d/x.zip with entry cfg.dalp gives
					// /d/cfg.dalp.
					outputFile = resolveEntryFile(
							new File(new File(zipFilePath).getParent()),
							fileName);
					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));
					int read;
					byte[] buff = new byte[1024];
					while ((read = bufInputStream.read(buff)) >= 0) {
						bufOutputStream.write(buff, 0, read);
					}
					bufOutputStream.flush();
					bufInputStream.close();
					bufOutputStream.close();

					if (null != outputFile) {
						outputFile.setReadable(true, false);
					}

					// only the first dalp entry is extracted
					break;
				}

			} finally {
				try {
					if (null != bufInputStream) {
						bufInputStream.close();
					}

					if (null != bufOutputStream) {
						bufOutputStream.close();
					}
					// Runs on the break path too, after the output streams are closed.
					zipInputStream.closeEntry();

				} catch (IOException e) {
					logger.error(
							"It fails to shut ZipFileStream." + e.getMessage());
				}
			}
		}

		if (null != zipFile) {
			zipFile.close();
		}

		if (null != zipInputStream) {
			zipInputStream.close();
		}

		if (null != fileInputStream) {
			fileInputStream.close();
		}

		// Despite the message, this only triggers when no entry was found at all.
		if (!ifDalp) {
			throw new IOException("stream is not xml.");
		}

		return outputFile;
	}


	/**
	 * Same as loadDalpFile, but the entry is written under outDalpPath instead of beside the zip
	 * file.
	 */
	public File loadDalpFile2(String zipFilePath, String outDalpPath)
			throws IOException, SAXException, ParserConfigurationException {

		InputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		ZipEntry zipEntry = null;
		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;

		boolean ifDalp = false;


		zipFile = new ZipFile(zipFilePath);
		logger.info("loadDalpFile2>zipFilePath : " + zipFilePath);
		logger.info("loadDalpFile2>outdalpPath : " + outDalpPath);

		fileInputStream = new FileInputStream(zipFilePath);
		zipInputStream = new ZipInputStream(fileInputStream);

		while (null != (zipEntry = zipInputStream.getNextEntry())) {
			if (!ifDalp) {
				ifDalp = true;
			}

			try {
				String fileName = zipEntry.getName();
				if (fileName.toLowerCase().endsWith(DALP_FILE_EXT)) {
					// outDalpPath and any subfolders in the entry name are not created here.
					// FileOutputStream throws if the target directory does not already exist.
					outputFile = resolveEntryFile(new File(outDalpPath), fileName);
					logger.info("loadDalpFile2>dalpFile : " + outputFile);
					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));
					int read;
					byte[] buff = new byte[1024];
					while ((read = bufInputStream.read(buff)) >= 0) {
						bufOutputStream.write(buff, 0, read);
					}
					bufOutputStream.flush();
					bufInputStream.close();
					bufOutputStream.close();

					if (null != outputFile) {
						outputFile.setReadable(true, false);
					}

					// only the first dalp entry is extracted
					break;
				}

			} finally {
				try {
					if (null != bufInputStream) {
						bufInputStream.close();
					}

					if (null != bufOutputStream) {
						bufOutputStream.close();
					}
					zipInputStream.closeEntry();

				} catch (IOException e) {
					logger.error(
							"It fails to shut ZipFileStream." + e.getMessage());
				}
			}
		}

		fileInputStream.close();
		if (null != zipFile) {
			zipFile.close();
		}

		if (null != zipInputStream) {
			zipInputStream.close();
		}

		if (!ifDalp) {
			throw new IOException("stream is not xml.");
		}

		return outputFile;
	}

	/**
	 * Same as loadDalpFile, but the entry is written into the "temp" folder beside the zip file.
	 */
	public File loadDalpFileSd(String zipFilePath)
			throws IOException, SAXException, ParserConfigurationException {

		InputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		ZipEntry zipEntry = null;
		ZipFile zipFile = null;
		BufferedInputStream bufInputStream = null;
		BufferedOutputStream bufOutputStream = null;
		File outputFile = null;

		boolean ifDalp = false;

		zipFile = new ZipFile(zipFilePath);
		fileInputStream = new FileInputStream(zipFilePath);
		zipInputStream = new ZipInputStream(fileInputStream);
		File zipFileObj = new File(zipFilePath);

		while (null != (zipEntry = zipInputStream.getNextEntry())) {
			if (!ifDalp) {
				ifDalp = true;
			}

			try {
				String fileName = zipEntry.getName();
				if (fileName.toLowerCase()
						.endsWith(DALP_FILE_EXT)) {

					// The temp folder is not created here. loadApkFileSd creates it, and without
					// it FileOutputStream fails with an IOException.
					String m_tempFilePath =
							zipFileObj.getParent() + "/temp/" +
									zipFileObj.getName();

					outputFile = resolveEntryFile(
							new File(new File(m_tempFilePath).getParent()),
							fileName);

					logger.info("dalpFile: " + outputFile);

					bufInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));
					bufOutputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile));

					int read;
					byte[] buff = new byte[1024];
					while ((read = bufInputStream.read(buff)) >= 0) {
						bufOutputStream.write(buff, 0, read);
					}
					bufOutputStream.flush();
					bufInputStream.close();
					bufOutputStream.close();

					if (null != outputFile) {
						outputFile.setReadable(true, false);
					}

					// only the first dalp entry is extracted
					break;
				}

			} finally {
				try {
					if (null != bufInputStream) {
						bufInputStream.close();
					}

					if (null != bufOutputStream) {
						bufOutputStream.close();
					}
					zipInputStream.closeEntry();

				} catch (IOException e) {
					logger.error(
							"It fails to shut ZipFileStream." + e.getMessage());
				}
			}
		}

		if (null != zipFile) {
			zipFile.close();
		}

		if (null != zipInputStream) {
			zipInputStream.close();
		}

		if (null != fileInputStream) {
			fileInputStream.close();
		}

		if (!ifDalp) {
			throw new IOException("stream is not xml.");
		}

		return outputFile;
	}


	/**
	 * Reads the first entry ending in .lic as key/value pairs. Returns null when the stream has
	 * entries but none match, and throws when it has none. Closing the ZipInputStream also closes
	 * inStream.
	 */
	public Map<String, String> loadLicenseFile(
			InputStream inStream) throws IOException {

		Map<String, String> map = null;
		ZipInputStream zipInputStream = new ZipInputStream(inStream);
		ZipEntry zipEntry = null;

		boolean ifZip = false;

		while (null != (zipEntry = zipInputStream
				.getNextEntry())) {
			if (!ifZip) {
				ifZip = true;
			}

			try {
				if (zipEntry.getName().toLowerCase().endsWith(LICENSE_FILE_EXT)) {
					// getNextEntry has positioned the stream at this entry, so the loader sees
					// only this entry's bytes.
					map = loadIniFile(zipInputStream);
					// only the first license entry is read
					break;
				}

			} finally {
				try {
					zipInputStream.closeEntry();

				} catch (IOException e) {
					logger.error(
							"It fails to shut ZipFileStream." + e.getMessage());
				}
			}
		}

		if (null != zipInputStream) {
			zipInputStream.close();
		}

		if (!ifZip) {
			throw new IOException("stream is not zip.");
		}

		return map;
	}

	/**
	 * Copies inStream to a newly created file in outDir and returns that file's path. The caller
	 * keeps ownership of inStream, which is not closed here.
	 */
	public String writeLicenseZipFile(String outDir,
			InputStream inStream) throws IOException {
		File licenseFile = null;
		BufferedInputStream binputStream = new BufferedInputStream(
				inStream);
		BufferedOutputStream optputStream = null;
		try {
			// createTempFile picks a name that does not yet exist in outDir. It throws if outDir
			// is missing, and that error is logged and rethrown.
			licenseFile = File.createTempFile(ZIP_FILE_PREFIX, ZIP_FILE_EXT,
					new File(outDir));
			optputStream = new BufferedOutputStream(
					new FileOutputStream(licenseFile));
			int read;
			byte[] buff = new byte[1024];
			// With a ZipInputStream as input, -1 marks the end of the current entry rather than of
			// the whole archive.
			while ((read = binputStream.read(buff)) >= 0) {
				optputStream.write(buff, 0, read);
			}
			optputStream.flush();
		} catch (IOException e) {
			logger.error("<<Exception>>" + e.getMessage());
			throw e;
		} finally {
			if (null != optputStream) {
				try {
					// A failure on close is ignored, because the data was already flushed above.
					optputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Only reached after a successful copy, so licenseFile is set here.
		return licenseFile.getPath();
	}
}
