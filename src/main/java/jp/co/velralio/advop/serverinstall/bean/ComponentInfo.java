/*
 * Mutable serializable holder for a component's module id, part number, product id, term, title
 * and version.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

public class ComponentInfo implements Serializable {
	private static final long serialVersionUID = -1638173294979070539L;

	private String moduleId;
	private String partNo;
	private String productId;
	/**
	 * Term, title and version start as empty strings, whereas module id, part number and product
	 * id stay null until set. The setters accept null, so the empty defaults do not hold after a
	 * set.
	 */
	private String term = "";
	private String title = "";
	private String version = "";

	public String getModuleId() {
		return moduleId;
	}

	public String getPartNo() {
		return partNo;
	}

	public String getProductId() {
		return productId;
	}

	public String getTerm() {
		return term;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
