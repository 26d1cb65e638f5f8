package com.oblaria.knx;

import com.rentalio.json.JsObject;

/**
 * Beschreibt alle unterstützen KNX Data Point Types
 */
@JsObject
public enum KnxDPT {
	/**
	 * Ordinals follow declaration order, so only appending keeps existing ordinals.
	 */
	DPT_1,
	DPT_2,
	DPT_3,
	DPT_5,
	DPT_6,
	DPT_7,
	DPT_9,
	DPT_10,
}
