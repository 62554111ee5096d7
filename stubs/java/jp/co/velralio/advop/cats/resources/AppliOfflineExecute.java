// Stand-in for the printer's device API (CATS): offline request result; the app only creates it.
package jp.co.velralio.advop.cats.resources;

public class AppliOfflineExecute {
}
