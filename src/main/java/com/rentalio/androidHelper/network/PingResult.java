/*
 * Holds the counts from a ping summary line, where loss is the percentage figure parsed from
 * before the % sign.
 */
package com.rentalio.androidHelper.network;

import com.rentalio.json.JsObject;

@JsObject
public class PingResult {
	public int transmit;
	public int receive;
	public int loss;

	@Override
	public String toString() {
		return "Giden Packet:" + transmit + " Gelen Paket:" + receive + " Kayıp Paket:" + loss + "\n";
	}
}
