/*
 * An ArrayList of IOError entries marked @JsObject, with no members of its own.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;

import java.util.ArrayList;

@JsObject
public class IOErrorList extends ArrayList<IOError> {
	
}
