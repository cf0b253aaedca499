/*
 * Holds the fields of one decoded identity card as plain strings plus a photo, filled through
 * setters after parsing and read back through getters; no value is checked or converted here.
 */
package com.drarito.IdReader.domain;

import android.graphics.Bitmap;

public class IdCard {
	private String Name;  //姓名
	private String gender;  //性别
	private String ethnic;  //民族
	private String birthday;  //出生年月日
	private String address;  //地址
	private String number ; //身份证号码
	/**
	 * Set by the card parser from decodeDn; no format is checked here.
	 */
	private String Dn;
	private String issuing; //签发机关
	private String issuingDate;//签发日期
	private String expiryDate; //有效期限
	/**
	 * Set only when the record carried an encoded photo; otherwise it stays null while portrait
	 * may still be set.
	 */
	private String base64;  //照片data
	private Bitmap portrait; //照片
	public String getAddress() {
		return address;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getDn() {
		return Dn;
	}
	public String getEthnic() {
		return ethnic;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public String getGender() {
		return gender;
	}
	public String getIssuing() {
		return issuing;
	}
	public String getIssuingDate() {
		return issuingDate;
	}
	/**
	 * The getter name differs from its setter, setBase64; both use the base64 field.
	 */
	public String getJpgBase64() {
		return base64;
	}
	public String getName() {
		return Name;
	}
	public String getNumber() {
		return number;
	}
	public Bitmap getPortrait() {
		return portrait;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setBase64(String base64) {
		this.base64 = base64;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setDn(String dn) {
		Dn = dn;
	}
	public void setEthnic(String ethnic) {
		this.ethnic = ethnic;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setIssuing(String issuing) {
		this.issuing = issuing;
	}
	public void setIssuingDate(String issuingDate) {
		this.issuingDate = issuingDate;
	}
	public void setName(String name) {
		Name = name;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setPortrait(Bitmap portrait) {
		this.portrait = portrait;
	}

}
