/*
 * Serializable holder of a product id with its title and author, all fixed by the constructor
 * since no setters exist.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

public class ProductIdInfo implements Serializable{

	private static final long serialVersionUID = 1209929406255603451L;
	private String productId;
	private String title;
	private String author;
	
	public ProductIdInfo (String productId, String title, String author) {
		this.productId = productId;
		this.title = title;
		this.author = author;
	}
	public String getAuthor() {
		return author;
	}
	public String getProductId() {
		return productId;
	}
	public String getTitle() {
		return title;
	}	
}
