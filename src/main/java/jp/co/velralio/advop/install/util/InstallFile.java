/*
 * Contract with two hooks, preprocess and postprocess, that each install-file variant implements.
 */
package jp.co.velralio.advop.install.util;

public interface InstallFile {
    public void preprocess();

    public void postprocess();
}
