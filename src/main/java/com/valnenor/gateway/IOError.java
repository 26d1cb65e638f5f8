/*
 * A JSON-marked record of one error: when it happened, a short error text and its detail, each
 * with a getter and setter.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;

import java.util.Date;

@JsObject
public class IOError {
	
	
	private Date errorDate;
	private String error;
	private String errorDetail;
	
	
	public IOError() {		
		
	}
	
	/**
	 * Stores the given references as they are, with no checks or copies.
	 */
	public IOError(final Date _errorDTM, final String _error, final String _errorDetail) {
		errorDate = _errorDTM;
		error = _error;
		errorDetail = _errorDetail;
	}


	public Date getErrorDate() {
		return errorDate;
	}

	public void setErrorDate(final Date errorDate) {
		this.errorDate = errorDate;
	}

	public String getError() {
		return error;
	}

	public void setError(final String error) {
		this.error = error;
	}

	/**
	 * Exposes the detail under the name "error", the same name the short error field uses.
	 */
	@JsMethod(value="error")
	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(final String errorDetail) {
		this.errorDetail = errorDetail;
	}


}
