/*
 * Single-method contract for an installer action that EventHandleService creates and runs.
 */
package jp.co.velralio.advop.installer.event;

public interface InstallerEvent {

    public void execute();

}
