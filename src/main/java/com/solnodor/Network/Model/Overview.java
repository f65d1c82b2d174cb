/*
 * Realm-persisted snapshot that combines kinds, steps and partner status objects with a list of
 * per-child status entries, all reached through plain getters and setters.
 */
package com.solnodor.Network.Model;

import com.solnodor.Network.Model.Status.ChildsStatus;
import com.solnodor.Network.Model.Status.KindsStatus;
import com.solnodor.Network.Model.Status.PartnerStatus;
import com.solnodor.Network.Model.Status.StepsStatus;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Overview extends RealmObject {

	/**
	 * The id defaults to 1, so every Overview that never calls setId carries the same primary key.
	 */
	@PrimaryKey
	private int id = 1;

	private KindsStatus kinds;
	private RealmList<ChildsStatus> childs;
	private StepsStatus steps;
	private PartnerStatus partner;
	
	public RealmList<ChildsStatus> getChilds() {
		return childs;
	}
	
	public void setChilds(RealmList<ChildsStatus> childs) {
		this.childs = childs;
	}
	
	public PartnerStatus getPartner() {
		return partner;
	}
	
	public void setPartner(PartnerStatus partner) {
		this.partner = partner;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public KindsStatus getKinds() {
		return kinds;
	}
	
	public void setKinds(KindsStatus kinds) {
		this.kinds = kinds;
	}
	
	public StepsStatus getSteps() {
		return steps;
	}
	
	public void setSteps(StepsStatus steps) {
		this.steps = steps;
	}
	
}
