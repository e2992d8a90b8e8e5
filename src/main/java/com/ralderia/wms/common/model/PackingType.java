/*
 * Holds a numbered, named packing type with comments, a listecs packing type, a deleted flag, a
 * change time and a safe-to-delete flag. equals treats a name or comment that is blank on both
 * sides as equal, and hashCode maps blank strings to null so that it agrees with that rule.
 * changeTime and safeToDelete take no part in equality. The copy constructor also fills
 * listecsPackingTypeValue with the display text of the listecs type.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PackingType {

  public static final String METADATA_NAME = "packingtype";

  /**
   * Default number kept as a constant. Nothing here assigns it, so number stays null until set.
   */
  public static final int PACKING_TYPE_NUMBER_DEFAULT = 1;

  @JsonProperty("id")
  private UUID id;

  @JsonProperty("number")
  private Integer number;

  @JsonProperty("name")
  private String name;

  @JsonProperty("comments")
  private String comments;

  @JsonProperty("listecs_packing_type")
  private ListecsPackingType listecsPackingType;

  @JsonIgnore
  private boolean deleted;

  /**
   * Left out of equals and hashCode, and not copied by the copy constructor.
   */
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonProperty("change_time")
  private LocalDateTime changeTime;

  @JsonProperty("safe_to_delete")
  private boolean safeToDelete;

  /**
   * Display text taken from listecsPackingType. It is set only in the copy constructor, so
   * setListecsPackingType leaves it unchanged, and an instance made with the no-argument
   * constructor returns null.
   */
  private String listecsPackingTypeValue;

  public PackingType() {
  }

  /**
   * A null src leaves every field at its default. The id is rebuilt from src's string form, so
   * src.id must be non-null. listecsPackingType itself is shared by reference.
   */
  public PackingType(PackingType src) {
    if (src == null) return;
    this.id = UUID.fromString((src.id.toString()));
    this.number = src.number;
    this.name = src.name;
    this.comments = src.comments;
    this.listecsPackingType = src.listecsPackingType;
    if (src.listecsPackingType != null) {
      this.listecsPackingTypeValue = src.listecsPackingType.getDisplay();
    }
    this.deleted = src.deleted;
    this.safeToDelete = src.safeToDelete;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public Integer getNumber() {
    return number;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public ListecsPackingType getListecsPackingType() {
    return listecsPackingType;
  }

  public String getListecsPackingTypeValue() {
    return listecsPackingTypeValue;
  }

  public void setListecsPackingType(ListecsPackingType listecsPackingType) {
    this.listecsPackingType = listecsPackingType;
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

  public LocalDateTime getChangeTime() {
    return changeTime;
  }

  public void setChangeTime(LocalDateTime changeTime) {
    this.changeTime = changeTime;
  }

  /**
   * Formats the number in parentheses followed by the name, so number 3 and name Pallet give (3)
   * Pallet. A null number or name prints as null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(").append(number).append(") ").append(name);
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PackingType that = (PackingType) o;
    // Names are equal when both are blank under StringUtils.isBlank, for example null and three
    // spaces, or when Objects.equals holds. Comments follow the same rule.
    return Objects.equals(id, that.id) &&
        Objects.equals(number, that.number) &&
        (StringUtils.isBlank(name) && StringUtils.isBlank(that.name) || Objects.equals(name, that.name)) &&
        (StringUtils.isBlank(comments) && StringUtils.isBlank(that.comments) || Objects.equals(comments, that.comments)) &&
        Objects.equals(listecsPackingType, that.listecsPackingType) &&
        Objects.equals(deleted, that.deleted);
  }

  /**
   * Blank name or comments hash as null. A null name and an all-space name, which equals treats as
   * equal, therefore get the same hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, number, StringUtils.isBlank(name) ? null : name, StringUtils.isBlank(comments) ? null : comments, listecsPackingType, deleted);
  }
}
