/*
 * Describes one packaging level of a product: its packing type, tare type, dimensions, weights,
 * volume, unit, quantity and quantityPrevLevel. The copy constructor rebuilds the packing type,
 * tare and unit through their own copy constructors and shares the product reference. equals and
 * hashCode use the same fifteen fields, including deleted, so two packings that differ only in
 * safeToEdit or safeToDelete compare equal. toString shows only the packing type's text.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class Packing {

  public static final String METADATA_NAME = "packing";

  /**
   * Default values kept as constants: zero dimensions, weight and volume, and a quantity and
   * prev-level quantity of one. The constructors here do not apply them, so those fields stay null
   * until set.
   */
  public static final int PACKING_LENGTH_DEFAULT = 0;
  public static final int PACKING_WIDTH_DEFAULT = 0;
  public static final int PACKING_HEIGHT_DEFAULT = 0;
  public static final double PACKING_WEIGHT_DEFAULT = 0;
  public static final double PACKING_VOLUME_DEFAULT = 0;
  public static final double PACKING_QUANTITY_DEFAULT = 1;
  public static final double PACKING_QUANTITY_PREV_LEVEL_DEFAULT = 1;

  @JsonProperty("id")
  private UUID id;

  @JsonProperty("packing_type")
  private PackingType packingType;

  @JsonProperty("tare")
  private TareType tare;

  @JsonProperty("length")
  private Integer length;

  @JsonProperty("height")
  private Integer height;

  @JsonProperty("width")
  private Integer width;

  @JsonProperty("weight")
  private Double weight;

  @JsonProperty("net_weight")
  private Double netWeight;

  @JsonProperty("volume")
  private Double volume;

  @JsonProperty("unit")
  private Unit unit;

  @JsonProperty("quantity")
  private Double quantity;

  @JsonProperty("quantity_prev_level")
  private Double quantityPrevLevel;

  /**
   * Starts as FALSE rather than null, so a new packing compares and hashes with a definite value.
   * setMaxPack can still store null.
   */
  @JsonProperty("max_pack")
  private Boolean maxPack = Boolean.FALSE;

  @JsonProperty("product")
  private Product product;

  /**
   * Kept out of JSON, yet still part of equals, hashCode and the copy constructor.
   */
  @JsonIgnore
  private boolean deleted;

  /**
   * Both flags default to true, are serialized and copied, and take no part in equals or hashCode.
   */
  @JsonProperty("safe_to_edit")
  private boolean safeToEdit = true;

  @JsonProperty("safe_to_delete")
  private boolean safeToDelete = true;

  public Packing() {
  }

  /**
   * A null src yields an all-default packing. The id is copied as a new UUID parsed from src's
   * string form, so src.id must be non-null.
   */
  public Packing(Packing src) {
    if (src == null) return;
    this.id = UUID.fromString((src.id.toString()));
    this.length = src.length;
    this.height = src.height;
    this.width = src.width;
    this.weight = src.weight;
    this.netWeight = src.netWeight;
    this.volume = src.volume;
    if (src.packingType != null) {
      this.packingType = new PackingType(src.packingType);
    }
    if (src.tare != null) {
      this.tare = new TareType(src.tare);
    }
    if (src.unit != null) {
      this.unit = new Unit(src.unit);
    }
    this.quantity = src.quantity;
    this.quantityPrevLevel = src.quantityPrevLevel;
    this.maxPack = src.maxPack;
    // Assigned directly, so the copy and src refer to the same Product object.
    this.product = src.product;
    this.deleted = src.deleted;
    this.safeToEdit = src.safeToEdit;
    this.safeToDelete = src.safeToDelete;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public Double getQuantity() {
    return quantity;
  }

  public void setQuantity(Double quantity) {
    this.quantity = quantity;
  }

  /**
   * Returns the Boolean object itself, which is null if null was set.
   */
  public Boolean isMaxPack() {
    return maxPack;
  }

  public void setMaxPack(Boolean maxPack) {
    this.maxPack = maxPack;
  }

  public TareType getTare() {
    return tare;
  }

  public void setTare(TareType tare) {
    this.tare = tare;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isSafeToDelete() {
    return safeToDelete;
  }

  public void setSafeToDelete(boolean safeToDelete) {
    this.safeToDelete = safeToDelete;
  }

  public PackingType getPackingType() {
    return packingType;
  }

  public void setPackingType(PackingType packingType) {
    this.packingType = packingType;
  }

  public Integer getLength() {
    return length;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  public Integer getHeight() {
    return height;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public Integer getWidth() {
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public Double getWeight() {
    return weight;
  }

  public void setWeight(Double weight) {
    this.weight = weight;
  }

  public Double getNetWeight() {
    return netWeight;
  }

  public void setNetWeight(Double netWeight) {
    this.netWeight = netWeight;
  }

  public Double getVolume() {
    return volume;
  }

  public void setVolume(Double volume) {
    this.volume = volume;
  }

  public Unit getUnit() {
    return unit;
  }

  public void setUnit(Unit unit) {
    this.unit = unit;
  }

  public Double getQuantityPrevLevel() {
    return quantityPrevLevel;
  }

  public void setQuantityPrevLevel(Double quantityPrevLevel) {
    this.quantityPrevLevel = quantityPrevLevel;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public boolean isSafeToEdit() {
    return safeToEdit;
  }

  public void setSafeToEdit(boolean safeToEdit) {
    this.safeToEdit = safeToEdit;
  }

  /**
   * Delegates to PackingType.toString, giving text such as (2) Box for number 2 and name Box.
   * packingType must be non-null.
   */
  @Override
  public String toString() {
    return packingType.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Packing packing = (Packing) o;
    return Objects.equals(id, packing.id) &&
        Objects.equals(packingType, packing.packingType) &&
        Objects.equals(tare, packing.tare) &&
        Objects.equals(length, packing.length) &&
        Objects.equals(height, packing.height) &&
        Objects.equals(width, packing.width) &&
        Objects.equals(weight, packing.weight) &&
        Objects.equals(netWeight, packing.netWeight) &&
        Objects.equals(volume, packing.volume) &&
        Objects.equals(unit, packing.unit) &&
        Objects.equals(quantity, packing.quantity) &&
        Objects.equals(quantityPrevLevel, packing.quantityPrevLevel) &&
        Objects.equals(maxPack, packing.maxPack) &&
        Objects.equals(product, packing.product) &&
        deleted == packing.deleted;
  }

  /**
   * Hashes exactly the fields that equals compares, so equal packings always get equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, maxPack, packingType, tare, length, height, width, weight, netWeight, volume, unit, quantity, quantityPrevLevel, product, deleted);
  }
}
