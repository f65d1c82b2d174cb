/*
 * Adds a single Overview object to SimpleResult's status and error fields.
 */
package com.solnodor.Network.Model;

public class GetOverviewResult extends SimpleResult {
	
	Overview overview;

	public Overview getOverview() {
		return overview;
	}

	public void setOverview(Overview overview) {
		this.overview = overview;
	}


}
