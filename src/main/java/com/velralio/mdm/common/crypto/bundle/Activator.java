/*
 * Logs when the bundle starts, with its symbolic name and version, and logs when it stops; it
 * registers nothing with the framework.
 */
package com.velralio.mdm.common.crypto.bundle;

import com.velralio.mdm.common.logging.Ilog;
import com.velralio.mdm.common.logging.LogFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundleアクティベータクラス
 */
public class Activator implements BundleActivator {
	private final Ilog logger = LogFactory.getLog(getClass());
	
	/**
	 * Bundle開始処理
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		try {
		    logger.info("[START]start()");
		    // Produces a line such as "Bundle started:<symbolic name> [<version>]".
		    logger.info("Bundle started:" + context.getBundle().getSymbolicName() + " [" + context.getBundle().getVersion() + "]" );
		} catch (Exception e) {
		    e.printStackTrace();
		    logger.error("Failed to start.", e);
		    // Rethrown so the OSGi framework sees the failure and does not treat the bundle as
		    // started.
		    throw e;
		} finally{
		    logger.info("[END]start()");
		}
	}

	/**
	 * Bundle停止処理
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		try {
		    logger.info("[START]stop()");
		} catch (Exception e) {
		    // Failures are only logged here, so stop never throws from this block, and the END
		    // line is still written.
		    logger.error("Failed to stop.", e);
		} finally{
		    logger.info("[END]stop()");
		}
	}

}
