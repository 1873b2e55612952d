/*
 * Gson target for an orders reply that maps the game_info and result keys to strings and keeps
 * them unparsed.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrdersResponse {

	@SerializedName("game_info")
	private String gameInfo;
	
	@SerializedName("result")
	private String result;

	public String getGameInfo() {
		return gameInfo;
	}

	public String getResult() {
		return result;
	}

	public void setGameInfo(String gameInfo) {
		this.gameInfo = gameInfo;
	}

	public void setResult(String result) {
		this.result = result;
	}
	
}
