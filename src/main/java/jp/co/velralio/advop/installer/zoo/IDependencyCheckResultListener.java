/*
 * Callback through which a dependency check result is delivered.
 */
package jp.co.velralio.advop.installer.zoo;

public interface IDependencyCheckResultListener {

	/**
	 * 依存関係チェック結果通知
	 */
	public void onReceiveDependencyCheckResult(DependencyCheckResult dependencyCheckResult);
	
}
