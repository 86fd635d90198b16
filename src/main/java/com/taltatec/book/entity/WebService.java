/*
 * Immutable holder of one method's addressing data; the package-private fields are set once here
 * and read directly by code in the same package.
 */
package com.taltatec.book.entity;

/**
 * One web-service method: its namespace, its service address (e.g. ".../Service.asmx") and the
 * method name. Helper.ConnectWebService posts the fields to url + "/" + methodName.
 */
public class WebService {

	final String namespace;
	final String url;
	final String methodName;

	public WebService(String namespace, String url, String methodName) {
		this.namespace = namespace;
		this.url = url;
		this.methodName = methodName;
	}
}
