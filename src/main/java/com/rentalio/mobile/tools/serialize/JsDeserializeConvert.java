/*
 * Hook choosing which class to instantiate for each parsed JSON object.
 */
package com.rentalio.mobile.tools.serialize;

import org.json.simple.JSONObject;

public interface JsDeserializeConvert {

    public Class onConvert(JSONObject object, Object parent, Class convertClass);

}
