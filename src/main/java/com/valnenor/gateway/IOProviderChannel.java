/*
 * Two channel constants, CHANNEL_1 and CHANNEL_2, with no attached data.
 */
package com.valnenor.gateway;

public enum IOProviderChannel {
	CHANNEL_1,
	CHANNEL_2;
}
