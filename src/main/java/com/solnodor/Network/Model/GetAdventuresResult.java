/*
 * Adds a list of Adventure objects to SimpleResult's status and error fields.
 */
package com.solnodor.Network.Model;

import java.util.List;

public class GetAdventuresResult extends SimpleResult {
    List<Adventure> ad;

    public List<Adventure> getAd() {
        return ad;
    }

    public void setAd(List<Adventure> ad) {
        this.ad = ad;
    }
}
