/*
 * Models one storage place as a data object that Jackson reads and writes as JSON. It holds its
 * grid position, type, blocking flags and priorities, plus lists of the entities, items, tare,
 * pick items and products stored there. The quantity and weight getters recompute their totals
 * from the item and pick lists on every call, while the other totals are returned as set. Getters
 * left out of JSON turn the lists into newline-separated text columns, one line per element.
 * copyFrom rebuilds nested objects, equals compares the fields and then each list without regard
 * to order, and hashCode uses the scalar fields only.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Selectable through the selected flag only; that flag takes no part in equals,
 * hashCode or copyFrom.
 */
public class StoragePlace implements Selectable {
	public static final String METADATA_NAME = "storageplace";
	public static final String METADATA_ITEMS_NAME = "storageplace_items";
	public static final String METADATA_VIEW_NAME = "storageplace_view";
	public static final String SET_METADATA_NAME = "set_storageplace";
	public static final String CHOICE_METADATA_NAME = "storageplace_choice";
	public static final String LIST_CHOICE_METADATA_NAME = "storageplaces_choice";
	public static final String METADATA_UNLOCKING_ADDRESSES_NAME = "storageplace_unlocking_addresses";
	/**
	 * Each of the four priority defaults is 0, but no constructor here assigns them, so the
	 * priority fields start out null.
	 */
	public static final Integer SELECTION_PRIORITY_DEFAULT = 0;
	public static final Integer PLACING_PRIORITY_DEFAULT = 0;
	public static final Integer REPLENISHMENT_PRIORITY_DEFAULT = 0;
	public static final Integer ROUTE_PRIORITY_DEFAULT = 0;
	/**
	 * Neither setCode nor generateCode applies this limit.
	 */
	public static final int CODE_MAX_LENGTH = 440;
	
	@JsonProperty("id")
	private UUID id;
	
	/**
	 * A blank code (null, empty or whitespace) counts as missing in both equals and hashCode.
	 */
	@JsonProperty("code")
	private String code;
	
	@JsonProperty("area")
	private StorageArea area;
	
	@JsonProperty("type")
	private SPType spType;
	
	/**
	 * The JSON names row, block, level and place map to the sp-prefixed fields. These four values
	 * form the dotted address.
	 */
	@JsonProperty("row")
	private Integer spRow;
	
	@JsonProperty("block")
	private Integer spBlock;
	
	@JsonProperty("level")
	private Integer spLevel;
	
	@JsonProperty("place")
	private Integer spPlace;
	
	@JsonProperty("side")
	private StoragePlaceSide side;
	
	@JsonProperty("equipment_used")
	private EquipmentUsed equipmentUsed;
	
	@JsonProperty("storage_type")
	private StorageType storageType;
	
	/**
	 * The blocking flags default to false and are compared first in equals, since they are the
	 * cheapest checks.
	 */
	@JsonProperty("blocked_in")
	private boolean blockedIn;
	
	@JsonProperty("blocked_out")
	private boolean blockedOut;
	
	@JsonProperty("blocked_inventory")
	private boolean blockedInventory;
	
	@JsonProperty("not_used")
	private boolean notUsed;
	
	@JsonProperty("mono_place")
	private boolean monoPlace;
	
	@JsonProperty("inventory_doc_order")
	private DocOrder inventoryDocOrder;
	
	/**
	 * The getters for these four fields overwrite them with fresh sums. A value passed to a setter
	 * or read from JSON therefore lasts only until the matching getter runs.
	 */
	@JsonProperty("current_quantity")
	private Double currentQuantity;
	
	@JsonProperty("current_pick_quantity")
	private Double currentPickQuantity;
	
	@JsonProperty("current_weight")
	private Double currentWeight;
	
	@JsonProperty("current_pick_weight")
	private Double currentPickWeight;
	
	/**
	 * Unlike the four sums above, totalCurrentWeight, inCurrentWeight and freeVolume are returned
	 * exactly as set. Of these three, only totalCurrentWeight and freeVolume take part in equals
	 * and hashCode.
	 */
	@JsonProperty("total_current_weight")
	private Double totalCurrentWeight;
	
	@JsonProperty("in_current_weight")
	private Double inCurrentWeight;
	
	@JsonProperty("free_volume")
	private Double freeVolume;
	
	@JsonProperty("selection_priority")
	private Integer selectionPriority;
	
	@JsonProperty("replenishment_priority")
	private Integer replenishmentPriority;
	
	@JsonProperty("placing_priority")
	private Integer placingPriority;
	
	@JsonProperty("route_priority")
	private Integer routePriority;
	
	/**
	 * Left out of JSON, yet still compared in equals and included in the hash.
	 */
	@JsonIgnore
	private boolean deleted;
	
	@JsonProperty("safe_to_edit")
	private boolean safeToEdit;
	
	@JsonProperty("safe_to_delete")
	private boolean safeToDelete;
	
	@JsonProperty("entities")
	private List<Entity> entities;
	
	@JsonProperty("items")
	private List<EntityItem> items;
	
	@JsonProperty("tare")
	private List<TarePlace> tare;
	
	@JsonProperty("pick_items")
	private List<PickListItem> pickItems;
	
	@JsonProperty("selection_address_products")
	private List<Product> selectionAddressProducts;

	/**
	 * Uses the paired custom serializer and deserializer. It is not part of equals, hashCode or
	 * copyFrom.
	 */
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	@JsonProperty("change_time")
	private LocalDateTime changeTime;
	
	/**
	 * Carries no JSON annotation and holds only the Selectable state.
	 */
	private boolean selected;
	
	/**
	 * Pattern of day, month and four-digit year separated by dots, shared by the manufacture,
	 * expiration and order create date getters.
	 */
	private DateTimeFormatter dateTimeFormatter =  DateTimeFormatter.ofPattern("dd.MM.yyyy");
	
	/**
	 * Starts every list empty rather than null, so the summing and text getters can iterate at
	 * once.
	 */
	public StoragePlace(){
		entities = new ArrayList<>();
		items = new ArrayList<>();
		tare = new ArrayList<>();
		pickItems = new ArrayList<>();
		selectionAddressProducts = new ArrayList<>();
	}
	
	/**
	 * The no-arg constructor does not run first, so any list that is null in src stays null here.
	 */
	public StoragePlace(StoragePlace src) {
		copyFrom(src);
	}
	
	/**
	 * Overwrites this object's fields from src. The area, the type and every list element are
	 * rebuilt through their own copy constructors, while side, equipment, storage type and the
	 * inventory order are assigned by reference. src and its id must be non-null, because the id
	 * is rebuilt by parsing its text. The fields deleted, safeToEdit, safeToDelete, changeTime and
	 * selected are not touched.
	 */
	public void copyFrom(StoragePlace src) {
		id = UUID.fromString(src.id.toString());
		code = src.code;
		if(src.getArea() != null)
			area = new StorageArea(src.getArea());
		else
			area = null;
		if(src.spType != null)
			spType = new SPType(src.spType);
		else
			spType = null;
		spRow = src.spRow;
		spBlock = src.spBlock;
		spLevel = src.spLevel;
		spPlace = src.spPlace;
		side = src.side;
		equipmentUsed = src.equipmentUsed;
		storageType = src.storageType;
		blockedIn = src.blockedIn;
		blockedOut = src.blockedOut;
		blockedInventory = src.blockedInventory;
		notUsed = src.notUsed;
		monoPlace = src.monoPlace;
		inventoryDocOrder = src.inventoryDocOrder;
		currentQuantity = src.currentQuantity;
		currentPickQuantity = src.currentPickQuantity;
		currentWeight = src.currentWeight;
		currentPickWeight = src.currentPickWeight;
		totalCurrentWeight = src.totalCurrentWeight;
		inCurrentWeight = src.inCurrentWeight;
		freeVolume = src.freeVolume;
		selectionPriority = src.selectionPriority;
		replenishmentPriority = src.replenishmentPriority;
		placingPriority = src.placingPriority;
		routePriority = src.routePriority;
		// A null source list leaves this list as it was. A non-null one replaces it with fresh
		// element copies in the same order.
		if(src.entities != null) {
			entities = new ArrayList<>();
			for(int i = 0; i < src.entities.size(); i++) {
				Entity entity = new Entity(src.entities.get(i));
				entities.add(entity);
			}
		}
		if(src.items != null) {
			items = new ArrayList<>();
			for(int i = 0; i < src.items.size(); i++) {
				EntityItem item = new EntityItem(src.items.get(i));
				items.add(item);
			}
		}
		if(src.tare != null) {
			tare = new ArrayList<>();
			for(int i = 0; i < src.tare.size(); i++) {
				TarePlace tp = new TarePlace(src.tare.get(i));
				tare.add(tp);
			}
		}
		if(src.pickItems != null) {
			pickItems = new ArrayList<>();
			for(int i = 0; i < src.pickItems.size(); i++) {
				PickListItem item = new PickListItem(src.pickItems.get(i));
				pickItems.add(item);
			}
		}
		if(src.selectionAddressProducts != null) {
			selectionAddressProducts = new ArrayList<>();
			for(int i = 0; i < src.selectionAddressProducts.size(); i++) {
				Product product = new Product(src.selectionAddressProducts.get(i));
				selectionAddressProducts.add(product);
			}
		}
	}
	
	public UUID getId() {
		return id;
	}
	
	public void setId(UUID id) {
		this.id = id;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public StorageArea getArea() {
		return area;
	}

	public void setArea(StorageArea area) {
		this.area = area;
	}
	
	public SPType getSpType() {
		return spType;
	}
	
	public void setSpType(SPType spType) {
		this.spType = spType;
	}

	public Integer getSpRow() {
		return spRow;
	}

	public void setSpRow(Integer spRow) {
		this.spRow = spRow;
	}

	public Integer getSpBlock() {
		return spBlock;
	}

	public void setSpBlock(Integer spBlock) {
		this.spBlock = spBlock;
	}

	public Integer getSpLevel() {
		return spLevel;
	}

	public void setSpLevel(Integer spLevel) {
		this.spLevel = spLevel;
	}

	public Integer getSpPlace() {
		return spPlace;
	}

	public void setSpPlace(Integer spPlace) {
		this.spPlace = spPlace;
	}
	
	public StoragePlaceSide getSide() {
		return side;
	}

	public void setSide(StoragePlaceSide side) {
		this.side = side;
	}

	public EquipmentUsed getEquipmentUsed() {
		return equipmentUsed;
	}

	public void setEquipmentUsed(EquipmentUsed equipmentUsed) {
		this.equipmentUsed = equipmentUsed;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public boolean isBlockedIn() {
		return blockedIn;
	}

	public void setBlockedIn(boolean blockedIn) {
		this.blockedIn = blockedIn;
	}

	public boolean isBlockedOut() {
		return blockedOut;
	}

	public void setBlockedOut(boolean blockedOut) {
		this.blockedOut = blockedOut;
	}

	public boolean isBlockedInventory() {
		return blockedInventory;
	}

	public void setBlockedInventory(boolean blockedInventory) {
		this.blockedInventory = blockedInventory;
	}

	public boolean isNotUsed() {
		return notUsed;
	}

	public void setNotUsed(boolean notUsed) {
		this.notUsed = notUsed;
	}



	public boolean isMonoPlace() {
		return monoPlace;
	}

	public void setMonoPlace(boolean monoPlace) {
		this.monoPlace = monoPlace;
	}

	public DocOrder getInventoryDocOrder() {
		return inventoryDocOrder;
	}

	public void setInventoryDocOrder(DocOrder inventoryDocOrder) {
		this.inventoryDocOrder = inventoryDocOrder;
	}

	public List<Entity> getEntities() {
		return entities;
	}
	
	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	public Integer getSelectionPriority() {
		return selectionPriority;
	}

	public void setSelectionPriority(Integer selectionPriority) {
		this.selectionPriority = selectionPriority;
	}

	public Integer getReplenishmentPriority() {
		return replenishmentPriority;
	}

	public void setReplenishmentPriority(Integer replenishmentPriority) {
		this.replenishmentPriority = replenishmentPriority;
	}

	public Integer getPlacingPriority() {
		return placingPriority;
	}

	public void setPlacingPriority(Integer placingPriority) {
		this.placingPriority = placingPriority;
	}

	public Integer getRoutePriority() {
		return routePriority;
	}

	public void setRoutePriority(Integer routePriority) {
		this.routePriority = routePriority;
	}

	/**
	 * Sums the item quantities again on each call, skipping nulls, then stores the total in the
	 * field and returns it. items must be non-null; quantities 2.0, null and 3.5 give 5.5.
	 */
	public Double getCurrentQuantity() {
		currentQuantity = 0.0d;
		for(EntityItem item : items) {
			if(item.getQuantity() != null) {
				currentQuantity = currentQuantity + item.getQuantity();
			}
		}
		return currentQuantity;
	}

	public void setCurrentQuantity(Double currentQuantity) {
		this.currentQuantity = currentQuantity;
	}

	/**
	 * Sums each pick line's finish quantity in the same way, skipping nulls, and an empty list
	 * gives 0.0.
	 */
	public Double getCurrentPickQuantity() {
		currentPickQuantity = 0.0d;
		for(PickListItem item : pickItems) {
			if(item.getFinishQuantity() != null) {
				currentPickQuantity = currentPickQuantity + item.getFinishQuantity();
			}
		}
		return currentPickQuantity;
	}

	public void setCurrentPickQuantity(Double currentPickQuantity) {
		this.currentPickQuantity = currentPickQuantity;
	}

	/**
	 * Item weights are summed the same way as quantities, with null weights skipped.
	 */
	public Double getCurrentWeight() {
		currentWeight = 0.0d;
		for(EntityItem item : items) {
			if(item.getWeight() != null) {
				currentWeight = currentWeight + item.getWeight();
			}
		}
		return currentWeight;
	}

	public void setCurrentWeight(Double currentWeight) {
		this.currentWeight = currentWeight;
	}

	/**
	 * Sums each pick line's finish weight, skipping nulls, and stores the result like the other
	 * recomputed totals.
	 */
	public Double getCurrentPickWeight() {
		currentPickWeight = 0.0d;
		for(PickListItem item : pickItems) {
			if(item.getFinishWeight() != null) {
				currentPickWeight = currentPickWeight + item.getFinishWeight();
			}
		}
		return currentPickWeight;
	}

	public void setCurrentPickWeight(Double currentPickWeight) {
		this.currentPickWeight = currentPickWeight;
	}
	
	public Double getTotalCurrentWeight() {
		return totalCurrentWeight;
	}
	
	public void setTotalCurrentWeight(Double totalCurrentWeight) {
		this.totalCurrentWeight = totalCurrentWeight;
	}

	public Double getInCurrentWeight() {
		return inCurrentWeight;
	}

	public void setInCurrentWeight(Double inCurrentWeight) {
		this.inCurrentWeight = inCurrentWeight;
	}

	public Double getFreeVolume() {
		return freeVolume;
	}

	public void setFreeVolume(Double freeVolume) {
		this.freeVolume = freeVolume;
	}

	public List<EntityItem> getItems() {
		return items;
	}

	public void setItems(List<EntityItem> items) {
		this.items = items;
	}
	
	/**
	 * Adds up the volume each item's product computes from a single measure, so every item needs a
	 * product with a unit. For example, two items whose unit type is not 2, with quantities 1 and
	 * 3, contribute getVolumeByValue(1) and getVolumeByValue(3) of their products.
	 */
	@JsonIgnore
	public double getEntityItemsVolume() {
		double volume = 0;
		for(EntityItem entityItem : items) {
			// unit type 2: volume is derived from weight instead of quantity
			if(entityItem.getProduct().getUnit().getUnitType() == 2) {
				volume += entityItem.getProduct().getVolumeByValue(entityItem.getWeight());
			}else {
				volume += entityItem.getProduct().getVolumeByValue(entityItem.getQuantity());
			}
		}
		return volume;
	}

	public List<TarePlace> getTare() {
		return tare;
	}

	public void setTare(List<TarePlace> tare) {
		this.tare = tare;
	}

	public List<PickListItem> getPickItems() {
		return pickItems;
	}

	public void setPickItems(List<PickListItem> pickItems) {
		this.pickItems = pickItems;
	}
	
	/**
	 * Flattens the outgoing pick lines of every item into one new list, in item order. The
	 * pickItems field is not read here.
	 */
	@JsonIgnore
	public List<PickListItem> getPickItemsOut() {
		List<PickListItem> pickItemsOut = new ArrayList<PickListItem>();
		for(EntityItem entityItem : items) {
			pickItemsOut.addAll(entityItem.getPickItemsOut());
		}
		return pickItemsOut;
	}

	public List<Product> getSelectionAddressProducts() {
		return selectionAddressProducts;
	}

	public void setSelectionAddressProducts(List<Product> selectionAddressProducts) {
		this.selectionAddressProducts = selectionAddressProducts;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	

	public boolean isSafeToEdit() {
		return safeToEdit;
	}

	public void setSafeToEdit(boolean safeToEdit) {
		this.safeToEdit = safeToEdit;
	}
	
	/**
	 * Joins the four coordinates with dots: row 3, block 7, level 2, place 1 gives 3.7.2.1. A null
	 * coordinate appears as the text null, so the result is never null. The address has no area
	 * code and no zero padding, unlike generateCode.
	 */
	@JsonIgnore
	public String getPlaceAddress() {
		return String.join(".", String.valueOf(spRow),
				String.valueOf(spBlock),
				String.valueOf(spLevel),
				String.valueOf(spPlace));
	}
	
	/**
	 * This getter and the type volume, code and weight getters below return null when no type is
	 * set, rather than failing.
	 */
	@JsonIgnore
	public SPTypeType getSpTypeType() {
		if(spType != null) {
			return spType.getType();
		}else {
			return null;
		}
	}
	
	@JsonIgnore
	public Integer getTypeVolume() {
		if(spType != null) {
			return spType.getVolume();
		}else {
			return null;
		}
	}
	
	@JsonIgnore
	public String getSpTypeCode() {
		if(spType != null) {
			return spType.getCode();
		}else {
			return null;
		}
	}
	
	/**
	 * Returns FREE only when both items and tare are empty; entities and pickItems play no part.
	 * Both lists must be non-null.
	 */
	@JsonIgnore
	public PlaceOccupancy getPlaceOccupancy() {
		if(items.size() == 0 && tare.size() == 0) {
			return PlaceOccupancy.FREE;
		}else {
			return PlaceOccupancy.OCCUPIED;
		}
	}
	
	/**
	 * Builds one line per item, joined by the platform line separator with none at the end, and
	 * writes - for a null value. Each line therefore lines up with the same item in the sibling
	 * column getters. For two items where the second has no entity, the result is the first
	 * entity's text, a separator, then -.
	 */
	@JsonIgnore
	public String getProductEntity() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getEntity() != null)
				sb.append(item.getEntity());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	@JsonIgnore
	public String getProductArticleNumber() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getProductArticleNumber() != null)
				sb.append(item.getProductArticleNumber());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	@JsonIgnore
	public String getProductName() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getProductName() != null)
				sb.append(item.getProductName());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * Writes each quantity with three decimals under the default locale, so 2.5 becomes 2.500; the
	 * decimal mark follows that locale.
	 */
	@JsonIgnore
	public String getProductQuantity() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getProductQuantity() != null)
				sb.append(String.format("%.3f" , item.getProductQuantity()));
			else
				sb.append("-");
		}
		return sb.toString();
	}
	@JsonIgnore
	public String getProductUnit() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getProductUnit() != null)
				sb.append(item.getProductUnit());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * An empty batch string also becomes -, whereas the other columns test only for null.
	 */
	@JsonIgnore
	public String getBatch() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getBatch() != null && !item.getBatch().equals(""))
				sb.append(item.getBatch());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * Dates are written through the shared day.month.year formatter; the expiration column below
	 * works the same way.
	 */
	@JsonIgnore
	public String getManufactureDate() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getManufactureDate() != null)
				sb.append(item.getManufactureDate().format(dateTimeFormatter));
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	@JsonIgnore
	public String getExpirationDate() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getExpirationDate() != null)
				sb.append(item.getExpirationDate().format(dateTimeFormatter));
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * Each quality is appended through its own string form, with - for a null quality.
	 */
	@JsonIgnore
	public String getQuality() {
		StringBuilder sb = new StringBuilder("");
		for(EntityItem item : items) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getQuality() != null)
				sb.append(item.getQuality());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * This getter and the inventory code getter below return null when no inventory order is set.
	 */
	@JsonIgnore
	public String getDocOrderCode() {
		if(inventoryDocOrder != null) {
			return inventoryDocOrder.getCode();
		}else {
			return null;
		}
	}
	
	@JsonIgnore
	public String getDocOrderInventoryCode() {
		if(inventoryDocOrder != null) {
			return inventoryDocOrder.getInventoryCode();
		}else {
			return null;
		}
	}
	
	/**
	 * Returns the type's weight, or null when no type is set.
	 */
	@JsonIgnore
	public Integer getSPTypeWeight() {
		if(spType != null) {
			return spType.getWeight();
		}else {
			return null;
		}
	}
	
	/**
	 * Returns - rather than null when there is no inventory order, unlike getDocOrderCode. When an
	 * order is present, its create date must be non-null.
	 */
	@JsonIgnore
	public String getDocOrderCreateDate() {
		StringBuilder sb = new StringBuilder("");
		if(inventoryDocOrder != null)
			sb.append(inventoryDocOrder.getCreateDate().format(dateTimeFormatter));
		else
			sb.append("-");
		return sb.toString();
	}
	
	/**
	 * The three tare columns use the same one-line-per-element layout over tare, each writing the
	 * value's own string form.
	 */
	@JsonIgnore
	public String getTareType() {
		StringBuilder sb = new StringBuilder("");
		for(TarePlace item : tare) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getTareType() != null)
				sb.append(item.getTareType().toString());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * Quantities here use plain toString, without the three fixed decimals of getProductQuantity.
	 */
	@JsonIgnore
	public String getQuantityTare() {
		StringBuilder sb = new StringBuilder("");
		for(TarePlace item : tare) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getQuantity() != null)
				sb.append(item.getQuantity().toString());
			else
				sb.append("-");
		}
		return sb.toString();
	}
	
	@JsonIgnore
	public String getQualityTare() {
		StringBuilder sb = new StringBuilder("");
		for(TarePlace item : tare) {
			if(!sb.toString().equals(""))
				sb.append(System.lineSeparator());
			if(item.getQuality() != null)
				sb.append(item.getQuality().toString());
			else
				sb.append("-");
		}
		return sb.toString();
	}

	public boolean isSafeToDelete() {
		return safeToDelete;
	}

	public void setSafeToDelete(boolean safeToDelete) {
		this.safeToDelete = safeToDelete;
	}
	
	public LocalDateTime getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(LocalDateTime changeTime) {
		this.changeTime = changeTime;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("");
		String address = getPlaceAddress();
		if(address != null)
			sb.append(address);
		if(spType != null) {
			if(spType.getType() != null && spType.getType().getName() != null) {
				if(!sb.toString().equals("")) { 
					sb.append(" ");
				};
				sb.append(spType.getType().getName());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Produces the same text as toString, under a getter that JSON leaves out.
	 */
	@JsonIgnore
	public String getPlaceName() {
		StringBuilder sb = new StringBuilder("");
		String address = getPlaceAddress();
		if(address != null)
			sb.append(address);
		if(spType != null) {
			if(spType.getType() != null && spType.getType().getName() != null) {
				if(!sb.toString().equals("")) { 
					sb.append(" ");
				};
				sb.append(spType.getType().getName());
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts only the same runtime class, unless either side's class name ends in
	 * ClientStoragePlace, which allows a comparison across the two classes. The boolean flags are
	 * checked first, then the scalar fields, then the five lists.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || (getClass() != o.getClass()
				&& !getClass().toString().endsWith("ClientStoragePlace")
				&& !o.getClass().toString().endsWith("ClientStoragePlace"))) return false;
		StoragePlace that = (StoragePlace) o;
		if(blockedIn != that.blockedIn) return false;
		if(blockedOut != that.blockedOut) return false;
		if(blockedInventory != that.blockedInventory) return false;
		if(notUsed != that.notUsed) return false;
		if(monoPlace != that.monoPlace) return false;
		if(deleted != that.deleted) return false;
		if(safeToEdit != that.safeToEdit) return false;
		if(safeToDelete != that.safeToDelete) return false;
		// The quantity and weight sums are not compared: they follow from the item lists compared
		// below. totalCurrentWeight is read directly.
		if(!Objects.equals(id, that.id)) return false;
		// Two blank codes count as equal. When both codes are non-blank they must match exactly,
		// and the next check rejects a blank code compared with a non-blank one.
		if ((!StringUtils.isBlank(code) && !StringUtils.isBlank(that.code))
				&& !Objects.equals(code, that.code)) return false;
		if(StringUtils.isBlank(code) != StringUtils.isBlank(that.code)) return false;
		if(!Objects.equals(area, that.area)) return false;
		if(!Objects.equals(spType, that.spType)) return false;
		if(!Objects.equals(spRow, that.spRow)) return false;
		if(!Objects.equals(spBlock, that.spBlock)) return false;
		if(!Objects.equals(spLevel, that.spLevel)) return false;
		if(!Objects.equals(spPlace, that.spPlace)) return false;
		if(!Objects.equals(side, that.side)) return false;
		if(!Objects.equals(equipmentUsed, that.equipmentUsed)) return false;
		if(!Objects.equals(storageType, that.storageType)) return false;
		if(!Objects.equals(totalCurrentWeight, that.totalCurrentWeight)) return false;
		if(!Objects.equals(freeVolume, that.freeVolume)) return false;
		if(!Objects.equals(inventoryDocOrder, that.inventoryDocOrder)) return false;
		if(!Objects.equals(selectionPriority, that.selectionPriority)) return false;
		if(!Objects.equals(replenishmentPriority, that.replenishmentPriority)) return false;
		if(!Objects.equals(placingPriority, that.placingPriority)) return false;
		if(!Objects.equals(routePriority, that.routePriority)) return false;
		// Each list is compared without regard to order: sizes must match, then every element here
		// must find its own equal element in the other list.
		if(entities != null) {
			int matchesCount = 0;
			if(that.entities != null) {
				if(entities.size() != that.entities.size())
					return false;
			}else {
				if(entities.size() > 0)
					return false;
			}
			// matched marks the positions in the other list already paired, so a duplicate needs
			// an equal number of copies on both sides. For example, [a, a] against [a, b] fails,
			// because the second a finds no unmarked match. Once the other list is null the size
			// check leaves this list empty, so the loops never read the other list.
			boolean[] matched = new boolean[entities.size()];
			for (int i = 0; i < entities.size(); i++) {
				for (int j = 0; j < that.entities.size(); j++) {
					if (!matched[j] && entities.get(i).equals(that.entities.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if(matchesCount != entities.size()) {
				return false;
			}
		}else {
			if(that.entities != null) {
				return false;
			}
		}
		// Items, tare, pick items and products repeat the same order-free matching, each through
		// its elements' own equals.
		if(items != null) {
			int matchesCount = 0;
			if(that.items != null) {
				if(items.size() != that.items.size())
					return false;
			}else {
				if(items.size() > 0)
					return false;
			}
			boolean[] matched = new boolean[items.size()];
			for (int i = 0; i < items.size(); i++) {
				for (int j = 0; j < that.items.size(); j++) {
					if (!matched[j] && items.get(i).equals(that.items.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if(matchesCount != items.size()) {
				return false;
			}
		}else {
			if(that.items != null) {
				return false;
			}
		}
		if(tare != null) {
			int matchesCount = 0;
			if(that.tare != null) {
				if(tare.size() != that.tare.size())
					return false;
			}else {
				if(tare.size() > 0)
					return false;
			}
			boolean[] matched = new boolean[tare.size()];
			for (int i = 0; i < tare.size(); i++) {
				for (int j = 0; j < that.tare.size(); j++) {
					if (!matched[j] && tare.get(i).equals(that.tare.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if(matchesCount != tare.size()) {
				return false;
			}
		}else {
			if(that.tare != null) {
				return false;
			}
		}
		if(pickItems != null) {
			int matchesCount = 0;
			if(that.pickItems != null) {
				if(pickItems.size() != that.pickItems.size())
					return false;
			}else {
				if(pickItems.size() > 0)
					return false;
			}
			boolean[] matched = new boolean[pickItems.size()];
			for (int i = 0; i < pickItems.size(); i++) {
				for (int j = 0; j < that.pickItems.size(); j++) {
					if (!matched[j] && pickItems.get(i).equals(that.pickItems.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if(matchesCount != pickItems.size()) {
				return false;
			}
		}else {
			if(that.pickItems != null) {
				return false;
			}
		}
		if(selectionAddressProducts != null) {
			int matchesCount = 0;
			if(that.selectionAddressProducts != null) {
				if(selectionAddressProducts.size() != that.selectionAddressProducts.size())
					return false;
			}else {
				if(selectionAddressProducts.size() > 0)
					return false;
			}
			boolean[] matched = new boolean[selectionAddressProducts.size()];
			for (int i = 0; i < selectionAddressProducts.size(); i++) {
				for (int j = 0; j < that.selectionAddressProducts.size(); j++) {
					if (!matched[j] && selectionAddressProducts.get(i).equals(that.selectionAddressProducts.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if(matchesCount != selectionAddressProducts.size()) {
				return false;
			}
		}else {
			if(that.selectionAddressProducts != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hashes the same scalar fields that equals compares, mapping a blank code to null so that
	 * every blank code hashes alike. The lists are left out; this keeps equal objects hashing
	 * equal, because list matching only adds conditions.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, StringUtils.isBlank(code) ? null : code, area, spType, spRow, spBlock, spLevel, spPlace, side, equipmentUsed, storageType,
				blockedIn, blockedOut, blockedInventory, notUsed, monoPlace, inventoryDocOrder,
				totalCurrentWeight,
				freeVolume, selectionPriority, replenishmentPriority, placingPriority, routePriority,
				deleted, safeToEdit, safeToDelete);
	}
	
	public String generateCode(StorageArea area, Integer row, Integer block, Integer level, Integer place) {
		if(area != null && row != null && block != null && level != null && place != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(area.getCode()).append(row).append(".");
			if(block < 10) {
				sb.append("0");
			}
			sb.append(block).append(".");
			sb.append(level).append(".");
			sb.append(place);
			return sb.toString();
		}else {
			return null;
		}
		
		
	}

	/**
	 * Together with the setter below, this reads and writes only the selected flag.
	 */
	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
