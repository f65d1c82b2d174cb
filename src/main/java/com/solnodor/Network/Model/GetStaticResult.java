/*
 * Carries four StaticText objects (help, imprint, gtc and privacy) on top of SimpleResult's status
 * and error fields, and each one has its own getter and setter.
 */
package com.solnodor.Network.Model;

public class GetStaticResult extends SimpleResult {
	private StaticText help;
	private StaticText imprint;
	private StaticText gtc;
	private StaticText privacy;


	public StaticText getHelp() {
		return help;
	}

	public void setHelp(StaticText help) {
		this.help = help;
	}

	public StaticText getImprint() {
		return imprint;
	}

	public void setImprint(StaticText imprint) {
		this.imprint = imprint;
	}

	public StaticText getGtc() {
		return gtc;
	}

	public void setGtc(StaticText gtc) {
		this.gtc = gtc;
	}

	public StaticText getPrivacy() {
		return privacy;
	}

	public void setPrivacy(StaticText privacy) {
		this.privacy = privacy;
	}
}
