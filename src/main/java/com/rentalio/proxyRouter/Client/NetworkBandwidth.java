/*
 * Tracks throughput in one-second windows, keeping recent window sums for averaging.
 */
package com.rentalio.proxyRouter.Client;

import java.util.ArrayList;

public class NetworkBandwidth {

	long startTime = System.currentTimeMillis();
	Long frames = 0L;
	long totalPackage = 0L;

	ArrayList<Object> arrayList = new ArrayList<Object>();

	public synchronized void packetFrame(long size) {
		frames += size;
		totalPackage += size;
		if (System.currentTimeMillis() - startTime >= 1000) {

			// Removing before adding caps the list at four window sums.
			if (arrayList.size() > 3) {
				arrayList.remove(0);
			}

			arrayList.add(frames);
			frames = 0L;
			startTime = System.currentTimeMillis();
		}
	}

	public long getTotalPackage() {
		return totalPackage;
	}

	public synchronized double getStatistic() {
		// A zero-size call first closes an overdue window; the result averages the stored sums,
		// e.g. 100, 200, 300 give 200, or 0 when none.
		packetFrame(0);
		double total = 0;
		try {
			for (Long i : (ArrayList<Long>) (ArrayList) arrayList)
				total += i;
			if (arrayList.size() > 0)
				total /= arrayList.size();
		} catch (Exception e) {
		}
		return total;
	}
}
