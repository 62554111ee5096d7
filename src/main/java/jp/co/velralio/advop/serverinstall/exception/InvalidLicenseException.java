/*
 * Checked exception that carries only a message.
 */
package jp.co.velralio.advop.serverinstall.exception;

public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String message){
        super(message);
    }
}
