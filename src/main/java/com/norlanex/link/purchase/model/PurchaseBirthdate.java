/*
 * Carries a birth date that Gson reads from the birth_date key, and splits it into a numeric year
 * and month on request.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseBirthdate {

	/**
	 * ex) birth_date:'2000-09-23' 
	 */
	@SerializedName("birth_date")
	private String birthDate;

	public String getBithDate() {
		return birthDate;
	}

	// result data format: 'birth_date':'1992-09-21'
	public int getMonth() {
		int result = -1;
		try {
			// "1992-09-21" splits into "1992", "09" and "21", and parseInt("09") gives 9. A null
			// date, a missing part or a non-number returns -1.
			result = Integer.parseInt(birthDate.split("-")[1]);
		} catch(Exception e) {
		}
		
		return result;
	}
	
	public int getYear() {
		int result = -1;
		try {
			result = Integer.parseInt(birthDate.split("-")[0]);
		} catch(Exception e) {
		}
		
		return result;
	}
	
	public void setBithDate(String birthDate) {
		this.birthDate = birthDate;
	}
}
