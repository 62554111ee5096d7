/*
 * Install-file variant whose pre-install and post-install hooks both do nothing;
 * InstallFileCreator returns it for any parsed package that is not in the RIS list.
 */
package jp.co.velralio.advop.install.util;

public class CheetahInstallFile implements InstallFile {

    @Override
    public void preprocess() {
        // do nothing.
    }

    @Override
    public void postprocess() {
        // do nothing.
    }

}
