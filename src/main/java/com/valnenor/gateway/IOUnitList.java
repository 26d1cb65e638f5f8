/*
 * A typed ArrayList of units, annotated @JsObject, adding no behaviour of its own.
 */
package com.valnenor.gateway;

import com.rentalio.json.JsObject;

import java.util.ArrayList;

@JsObject
public class IOUnitList extends ArrayList<IOUnit>
{

}
