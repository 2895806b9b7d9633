/*
 * Read-only holder of one backpack row, with item id, item type, modification time and status all
 * held as strings and set by the constructor.
 */
package com.dravirex.engine.zweitag.data.importer;

public class DravirexEngineBackPackMigrationBean {

	private String tourID;
	private String itemType;
	private String modifiedAt;
	private String status;

	public DravirexEngineBackPackMigrationBean(String tourID, String itemType, String modifiedAt, String status) {
		this.tourID = tourID;
		this.itemType = itemType;
		this.modifiedAt = modifiedAt;
		this.status = status;
	}

	public String getTourID() {
		return tourID;
	}

	public String getItemType() {
		return itemType;
	}

	public String getModifiedAt() {
		return modifiedAt;
	}

	public String getStatus() {
		return status;
	}
}
