/*
 * Lets a device be given the IOVrfModule that receives its forwarded commands.
 */
package com.valnenor.CMProvider;

import com.valnenor.vrfmodule.IOVrfModule;

public interface IOCMProxy{
	public void setDirectProvider(IOVrfModule directProvider);
}
