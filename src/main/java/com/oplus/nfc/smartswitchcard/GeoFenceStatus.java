/*
 * Tracks whether one geofence is entered or left by adding up three votes, geo, wifi and fence,
 * each -1, 0 or 1, into a status of 1 or 2. Geo and wifi votes flip only after five identical
 * readings in a row. A fence vote is applied at once and clears both of the other votes. Each
 * mutator returns the new status only when it changes, and 0 otherwise.
 */
package com.oplus.nfc.smartswitchcard;

public class GeoFenceStatus {
	int status = 0;
	int geoVote = 0;
	int wifiVote = 0;
	int fenceVote = 0;
	int geoAyesCount = 0;
	int geoNoesCount = 0;
	int wifiAyesCount = 0;
	int wifiNoesCount = 0;
	double radius = 0;
	/* geofence id */
	int id = 0;

	public GeoFenceStatus(int id,double radius) {
		this.id = id;
		this.radius = radius;
	}
	private int updateVoteStates() {
		// status starts at 0, so the first nonzero sum always reports a change. Example: geo 1,
		// wifi -1 and fence 0 sum to 0, which leaves the status as it is and returns 0.
		if (status != 2 && (geoVote + wifiVote + fenceVote < 0)) {
			status = 2;
			return 2;
		} else if (status != 1 && (geoVote + wifiVote + fenceVote > 0)) {
			status = 1;
			return 1;
		}
		return 0;
	}

	public int clearGeoVote() {
		geoVote = 0;
		geoAyesCount = 0;
		geoNoesCount = 0;
		return updateVoteStates();
	}

	public int clearWifiVote() {
		wifiVote = 0;
		wifiAyesCount = 0;
		wifiNoesCount = 0;
		return updateVoteStates();
	}

	/**
	 * The geo vote flips only after 5 consecutive identical readings, and any v other than 1
	 * counts as a no. Repeating the current vote resets the opposing counter and returns 0.
	 */
	public int makeGeoVote(int v) {
		if (v == geoVote) {
			if (v == 1) {
				geoNoesCount = 0;
			} else {
				geoAyesCount = 0;
			}
			return 0;
		}

		if (v == 1) {
			geoNoesCount = 0;
			if (++geoAyesCount >= 5) {
				geoVote = 1;
				return updateVoteStates();
			}
		} else {
			geoAyesCount = 0;
			if (++geoNoesCount >= 5) {
				geoVote = -1;
				return updateVoteStates();
			}
		}
		return 0;
	}

	/**
	 * Applies the same five-reading rule as makeGeoVote to the wifi vote.
	 */
	public int makeWifiVote(int v) {
		if (v == wifiVote) {
			if (v == 1) {
				wifiNoesCount = 0;
			} else {
				wifiAyesCount = 0;
			}
			return 0;
		}

		if (v == 1) {
			wifiNoesCount = 0;
			if (++wifiAyesCount >= 5) {
				wifiVote = 1;
				return updateVoteStates();
			}
		} else {
			wifiAyesCount = 0;
			if (++wifiNoesCount >= 5) {
				wifiVote = -1;
				return updateVoteStates();
			}
		}
		return 0;
	}

	public int makeFenceVote(int v) {
		// Applied at once, with no five-reading rule. Because geo and wifi are cleared, the status
		// then follows this vote's sign alone: v = -1 from status 1 returns 2, while v = 0 returns
		// 0 and keeps the status.
		fenceVote = v;
		geoVote = 0;
		geoAyesCount = 0;
		geoNoesCount = 0;

		wifiVote = 0;
		wifiAyesCount = 0;
		wifiNoesCount = 0;
		return updateVoteStates();
	}

	public int getFenceId() {
		return id;
	}
}
