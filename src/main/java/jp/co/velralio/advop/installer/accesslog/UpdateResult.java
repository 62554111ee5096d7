/*
 * Empty public class with no fields, constructors or methods declared.
 */
package jp.co.velralio.advop.installer.accesslog;

public class UpdateResult {
}
