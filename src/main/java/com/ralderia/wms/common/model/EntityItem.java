/*
 * Holds one stock record: a lot of a product with its batch, series, quality, amounts, dates and
 * storage place, plus the pick-list lines that brought goods in, took goods out or reserved part
 * of it. Jackson maps the stored fields to snake_case JSON keys. The derived getters are marked
 * @JsonIgnore and are computed at read time by walking the place, product and pick-line
 * references. The pick totals, the per-order reserve list and the movement amount pick weight or
 * quantity by whether the product unit has type 2, and the getOrderItem* methods print that
 * reserve list column by column as line-separated text. equals and hashCode compare by value,
 * ignore list order, treat blank batches alike, and leave out change time, the movement line and
 * the selection flag.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/** Единица учета товара. */
public class EntityItem implements Selectable {
    /**
     * Metadata name keys for this record and its views; each is a fixed lowercase identifier that
     * callers pass around, and no method of this class reads them.
     */
    public static final String METADATA_NAME = "entityitem";
    public static final String VIEW_METADATA_NAME = "entityitem_view";
    public static final String VIEW_ENTITY_METADATA_NAME = "entityitem_entity_view";
    public static final String VIEW_REMAINDERS_SELECTION_METADATA_NAME =
            "entityitem_remainders_selection_view";
    public static final String VIEW_REMAINDERS_STORAGE_METADATA_NAME =
            "entityitem_remainders_storage_view";
    public static final String VIEW_REMAINDERS_GENERALAREA_METADATA_NAME =
            "entityitem_remainders_generalarea_view";
    public static final String VIEW_RESERVE_METADATA_NAME =
            "entityitem_reserve_view";
    public static final String VIEW_RESERVE_EXPORT_METADATA_NAME =
            "entityitem_reserve_view_export";
    public static final String SELECT_METADATA_NAME = "entityitem_select";
    public static final String VIEWEXPIRATIONDATES_METADATA_NAME = "entityitem_viewexpirtaiondates";

    public static final int BATCH_MAX_LENGTH = 30;

    /** Идентификатор. */
    @JsonProperty("id")
    private UUID id;
    /** Товар. */
    @JsonProperty("product")
    private Product product;
    /** Партия. */
    @JsonProperty("batch")
    private String batch;
    /** Серия. */
    @JsonProperty("series")
    private Series series;
    /** Качество. */
    @JsonProperty("quality")
    private Quality quality;
    /** Количество. */
    @JsonProperty("quantity")
    private Double quantity;
    /** Вес. */
    @JsonProperty("weight")
    private Double weight;
    /** Объем. */
    @JsonProperty("volume")
    private Double volume;
    /** Срок годности. */
    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expirationDate;
    /** Дата производства. */
    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate manufactureDate;
    /** Сущность. */
    @JsonProperty("entity")
    private Entity entity;
    /** Место хранения. */
    @JsonProperty("place")
    private StoragePlace place;
    /**
     * Boxed Boolean, so null is a third state distinct from false; equals compares it with
     * Objects.equals and the copy constructor shares the value.
     */
    @JsonProperty("only_one")
    private Boolean onlyOne;

    /** Время последнего изменения объекта. */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    /** Строка документа перемещения, которая привела к изменению. */
    @JsonIgnore
    private PickListItem movementPickListItem;

    /** Признак удаленного объекти. */
    @JsonIgnore
    private boolean deleted;

    /** Признак выбранного по чек-боксу объекта. */
    private boolean selected;

    /**
     * Incoming pick-list lines, summed by getPickInQuantity. The no-argument constructor starts
     * the list empty, but setPickItemsIn can replace it with any list, null included.
     */
    @JsonProperty("pick_items_in")
    private List<PickListItem> pickItemsIn;
    /**
     * Outgoing pick-list lines; they feed the outgoing total, the order code text and the
     * per-order reserve list.
     */
    @JsonProperty("pick_items_out")
    private List<PickListItem> pickItemsOut;
    /**
     * Partial pick-list lines; like outgoing lines they add order codes and reserves, but
     * getPickOutQuantity does not count them.
     */
    @JsonProperty("pick_items_part")
    private List<PickListItemPart> pickItemsPart;


    /** Конструктор. */
    public EntityItem() {
        // Lists start empty because the totals and order getters call size() or iterate over them
        // without a null check.
        pickItemsIn = new ArrayList<>();
        pickItemsOut = new ArrayList<>();
        pickItemsPart = new ArrayList<>();
    }

    /**
     * Конструктор методом копирования.
     *
     * @param src - объект, с которого копируем
     */
    public EntityItem(final EntityItem src) {
        // With a null source every field keeps its default: references and all three lists stay
        // null and flags stay false, unlike a record made by the no-argument constructor.
        if (src == null) {
            return;
        }

        // The id is rebuilt from its string form, giving an equal UUID; src.id must not be null,
        // since toString is called on it.
        id = UUID.fromString(src.id.toString());
        // Product, series, quality, entity and place are the same object references as in src.
        // changeTime and selected are not taken from src, so the copy has a null change time and
        // is unselected.
        product = src.product;
        batch = src.batch;
        series = src.series;
        quality = src.quality;
        quantity = src.quantity;
        weight = src.weight;
        volume = src.volume;
        expirationDate = src.expirationDate;
        manufactureDate = src.manufactureDate;
        entity = src.entity;
        place = src.place;
        onlyOne = src.onlyOne;
        deleted = src.deleted;

        // The movement line is passed through the PickListItem copy constructor, so this record
        // holds its own PickListItem object rather than the source's.
        if (src.movementPickListItem != null) {
            movementPickListItem = new PickListItem(src.movementPickListItem);
        }

        // Each list is rebuilt only when src has one. A null list in src stays null here because
        // this constructor creates no empty lists first. Elements go through their copy
        // constructors in index order, so list order is kept.
        if (src.pickItemsIn != null) {
            this.pickItemsIn = new ArrayList<>();
            for (int i = 0; i < src.pickItemsIn.size(); i++) {
                PickListItem pickItemIn = new PickListItem(src.pickItemsIn.get(i));
                this.pickItemsIn.add(pickItemIn);
            }
        }

        if (src.pickItemsOut != null) {
            this.pickItemsOut = new ArrayList<>();
            for (int i = 0; i < src.pickItemsOut.size(); i++) {
                PickListItem pickItemOut = new PickListItem(src.pickItemsOut.get(i));
                this.pickItemsOut.add(pickItemOut);
            }
        }

        if (src.pickItemsPart != null) {
            this.pickItemsPart = new ArrayList<>();
            for (int i = 0; i < src.pickItemsPart.size(); i++) {
                PickListItemPart pickItemPart = new PickListItemPart(src.pickItemsPart.get(i));
                this.pickItemsPart.add(pickItemPart);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDate getManufactureDate() {
        return manufactureDate;
    }

    public void setManufactureDate(LocalDate manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public Boolean getOnlyOne() {
        return onlyOne;
    }

    public void setOnlyOne(Boolean onlyOne) {
        this.onlyOne = onlyOne;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public PickListItem getMovementPickListItem() {
        return movementPickListItem;
    }

    public void setMovementPickListItem(PickListItem movementPickListItem) {
        this.movementPickListItem = movementPickListItem;
    }

    public List<PickListItem> getPickItemsIn() {
        return pickItemsIn;
    }

    public void setPickItemsIn(List<PickListItem> pickItemsIn) {
        // The caller's list is stored as given, and the getters return the live lists, so changes
        // made through either reference show up in this record and in its equals result.
        this.pickItemsIn = pickItemsIn;
    }

    public List<PickListItem> getPickItemsOut() {
        return pickItemsOut;
    }

    public void setPickItemsOut(List<PickListItem> pickItemsOut) {
        this.pickItemsOut = pickItemsOut;
    }

    public List<PickListItemPart> getPickItemsPart() {
        return pickItemsPart;
    }

    public void setPickItemsPart(List<PickListItemPart> pickItemsPart) {
        this.pickItemsPart = pickItemsPart;
    }

    /** Собственник. */
    @JsonIgnore
    public Affiliate getAffiliate() {
        // Follows place, then area, then warehouse to the affiliate, and returns null as soon as
        // any link in that chain is null.
        if (place != null
                && place.getArea() != null
                && place.getArea().getWh() != null) {
            return place.getArea().getWh().getAffiliate();
        }
        return null;
    }

    /** Склад хранения. */
    @JsonIgnore
    public Warehouse getWarehouse() {
        // Same null-safe walk, stopping one step earlier at the warehouse.
        if (place != null && place.getArea() != null) {
            return place.getArea().getWh();
        }
        return null;
    }

    /** Зона хранения. */
    @JsonIgnore
    public StorageArea getStorageArea() {
        if (place != null) {
            return place.getArea();
        }
        return null;
    }

    /** Активность товара. */
    @JsonIgnore
    public ActiveType getProductActive() {
        // Null when there is no product; otherwise the product's own active value.
        if (product != null) {
            return product.getActive();
        }
        return null;
    }

    /** Блокировка от поступления. */
    @JsonIgnore
    public Boolean isBlockedIn() {
        // Returns Boolean rather than boolean, so a record without a place gives null instead of
        // false; a caller that unboxes the result must handle that. The two blocking getters below
        // follow the same rule.
        if (place != null) {
            return place.isBlockedIn();
        }
        return null;
    }

    /** Блокировка от выдачи. */
    @JsonIgnore
    public Boolean isBlockedOut() {
        if (place != null) {
            return place.isBlockedOut();
        }
        return null;
    }

    /** Блокировка от инвентаризации. */
    @JsonIgnore
    public Boolean isBlockedInventory() {
        if (place != null) {
            return place.isBlockedInventory();
        }
        return null;
    }

    @JsonIgnore
    public String getProductArticleNumber() {
        if (product != null) {
            return product.getArticleNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getProductName() {
        if (product != null) {
            return product.getProductName();
        }
        return null;
    }


    /** Единица товара. */
    @JsonIgnore
    public Unit getProductUnit() {
        if (product != null) {
            return product.getUnit();
        }
        return null;
    }

    /** Количество для единицы товара. */
    @JsonIgnore
    public Double getProductQuantity() {
        // Unit type 2 selects weight; any other type or a missing unit selects quantity. The same
        // rule is used by the pick totals, the reserve list and getMovementQuantity. Example: unit
        // type 2, weight 12.5 and quantity 3 give 12.5. Null when there is no product.
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return weight;
            } else {
                return quantity;
            }
        }
        return null;
    }

    /** Общий вес или количество поступлений. */
    @JsonIgnore
    public Double getPickInQuantity() {
        // Returns 0.0, not null, when there is no product or no incoming lines; pickItemsIn must
        // not be null here, since size() is called on it.
        if (product != null && pickItemsIn.size() != 0) {
            double pickInQuantity = 0;
            for (PickListItem item : pickItemsIn) {
                // в зависимости от типа единицы измерения вываливаем или вес или количество
                if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                    // A line whose chosen start value is null adds nothing. Example with a unit
                    // type other than 2: start quantities 3, null and 5 give 8.0.
                    if(item.getStartWeight() != null) pickInQuantity += item.getStartWeight();
                }
                else {
                    if(item.getStartQuantity() != null) pickInQuantity += item.getStartQuantity();
                }
            }
            return pickInQuantity;
        }
        return 0.0;
    }

    /** Общий вес или количество выдач. */
    @JsonIgnore
    public Double getPickOutQuantity() {
        // Same rule as the incoming total, applied to pickItemsOut only; partial lines are not
        // added in.
        if (product != null && pickItemsOut.size() != 0) {
            double pickOutQuantity = 0;
            for (PickListItem item : pickItemsOut) {
                // в зависимости от типа единицы измерения вываливаем или вес или количество
                if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                    if(item.getStartWeight() != null) pickOutQuantity += item.getStartWeight();
                }
                else {
                    if(item.getStartQuantity() != null) pickOutQuantity += item.getStartQuantity();
                }
            }
            return pickOutQuantity;
        }
        return 0.0;
    }

    /** Документы заказов. */
    @JsonIgnore
    public String getPickOutDocOrders() {
        // Order codes come from outgoing lines first, then from partial lines, joined by ", " in
        // first-seen order. A code already listed is not added again, so codes A, B, A give
        // "A, B". Lines without an order item, order or code are skipped.
        StringBuilder sb = new StringBuilder("");
        for (PickListItem item : pickItemsOut) {
            if(item.getOrderItem() != null
                    && item.getOrderItem().getOrder() != null
                    && item.getOrderItem().getOrder().getCode() != null) {
                String code = item.getOrderItem().getOrder().getCode();
                // Both the joined text and the code are wrapped in ", " so that only whole entries
                // match. Example: with "AB" already listed, ", AB, " does not contain ", A, ", so
                // "A" is still added.
                if((", " + sb + ", ").indexOf(", " + code + ", ") < 0) {
                    if (!sb.toString().equals("")) sb.append(", ");
                    sb.append(code);
                }
            }
        }
        // Partial lines hold the order directly rather than through an order item, so this check
        // walks one link fewer.
        for (PickListItemPart item : pickItemsPart) {
            if(item.getOrder() != null
                    && item.getOrder().getCode() != null) {
                String code = item.getOrder().getCode();
                if((", " + sb + ", ").indexOf(", " + code + ", ") < 0) {
                    if (!sb.toString().equals("")) sb.append(", ");
                    sb.append(code);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Позиции документов заказов.
     * @return список позиций
     */
    @JsonIgnore
    public List<OrderItemReserve> getPickOutDocOrderItems() {
        // Builds one reserve entry per distinct order item id, in the order each id is first met,
        // over outgoing lines first and then partial lines.
        List<OrderItemReserve> list = new ArrayList<>();

        for (PickListItem item : pickItemsOut) {
            if(item.getOrderItem() != null) {
                double pickOutQuantity = 0;

                // product must be non-null once any outgoing line has an order item, since its
                // unit is read here without a check.
                if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                    if(item.getStartWeight() != null) pickOutQuantity += item.getStartWeight();
                }
                else {
                    if(item.getStartQuantity() != null) pickOutQuantity += item.getStartQuantity();
                }

                // дополняем существующую или добавляем новую
                boolean find = false;
                // Linear search by order item id. On a hit, this line's amount is added to that
                // entry's reserve and the search stops.
                for (OrderItemReserve ir : list) {
                    if (ir.id.equals(item.getOrderItem().getId())) {
                        ir.setProductReserve(ir.getProductReserve() + pickOutQuantity);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    // A new entry is built from the order item, and its reserve is set to this
                    // line's amount, replacing whatever value the constructor gave it.
                    OrderItemReserve ir = new OrderItemReserve(item.getOrderItem());
                    ir.setProductReserve(pickOutQuantity);
                    list.add(ir);
                }
            }
        }
        // Partial lines go into the same list, so a partial line for an order item already met
        // through an outgoing line adds to that entry. Example: outgoing lines of 2 and 3 and a
        // partial line of 1, all for one order item, give a single entry with reserve 6.
        for (PickListItemPart item : pickItemsPart) {
            if(item.getOrderItem() != null) {
                double pickOutQuantity = 0;

                if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                    if(item.getStartWeight() != null) pickOutQuantity += item.getStartWeight();
                }
                else {
                    if(item.getStartQuantity() != null) pickOutQuantity += item.getStartQuantity();
                }

                // дополняем существующую или добавляем новую
                boolean find = false;
                for (OrderItemReserve ir : list) {
                    if (ir.id.equals(item.getOrderItem().getId())) {
                        ir.setProductReserve(ir.getProductReserve() + pickOutQuantity);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    OrderItemReserve ir = new OrderItemReserve(item.getOrderItem());
                    ir.setProductReserve(pickOutQuantity);
                    list.add(ir);
                }
            }
        }
        return list;
    }

    /** Адрес места хранения. */
    @JsonIgnore
    public String getPlaceAddress() {
        if (place != null) {
            return place.getPlaceAddress();
        }
        return null;
    }

    /** Зона перенесения ... */
    @JsonIgnore
    public StorageArea getMovementArea() {
        // Null without a movement line; otherwise that line's area, and the next method returns
        // its place the same way.
        if (movementPickListItem != null) {
            return movementPickListItem.getArea();
        }
        return null;
    }

    /** Место хранения ...*/
    @JsonIgnore
    public StoragePlace getMovementPlace() {
        if (movementPickListItem != null) {
            return movementPickListItem.getPlace();
        }
        return null;
    }

    /** Количество единиц условных. */
    @JsonIgnore
    public Double getMovementQuantity() {
        // Reads the movement line's startWeight or startQuantity by the unit rule above. product
        // must be set whenever a movement line is, and the result is null if the chosen start
        // value is null.
        if (movementPickListItem != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return movementPickListItem.startWeight;
            } else {
                return movementPickListItem.startQuantity;
            }
        }
        return null;
    }

    /** Номера строк. */
    @JsonIgnore
    public String getOrderItemRowNum() {
        // Each getOrderItem* method rebuilds the reserve list and writes one line per entry,
        // joined by the system line separator, so the same position in every result refers to the
        // same order item. An entry whose product unit is null prints "-" to keep the rows
        // aligned, and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getRowNum());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Наименования. */
    @JsonIgnore
    public String getOrderItemProductName() {
        // Same row layout as the row numbers, with the product name per entry.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getProductName());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Артикулы. */
    @JsonIgnore
    public String getOrderItemProductArticleNumber() {
        // Same row layout, with the article number per entry.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getProductArticleNumber());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Коды документов космпании. */
    @JsonIgnore
    public String getOrderItemDocOrderCode() {
        // Same row layout, with the order code per entry.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getDocOrderCode());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Даты документов космпании. */
    @JsonIgnore
    public String getOrderItemDocOrderCreateDate() {
        StringBuilder sb = new StringBuilder("");
        // Dates print as a four-digit year, two-digit month and two-digit day separated by dashes;
        // getDocOrderCreateDate must be non-null for every entry that has a unit.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getDocOrderCreateDate().format(df));
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Количество по документам. */
    @JsonIgnore
    public String getOrderItemProductQuantity() {
        // Same row layout, with the quantity each order item asks for, beside the reserve printed
        // by the next method.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getProductQuantity());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Количество резерва. */
    @JsonIgnore
    public String getOrderItemProductReserve() {
        // Same row layout, with the reserve summed in getPickOutDocOrderItems.
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                sb.append(item.getProductReserve());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Единицы измерения. */
    @JsonIgnore
    public String getOrderItemProductUnit() {
        StringBuilder sb = new StringBuilder("");
        for (OrderItemReserve item : getPickOutDocOrderItems()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            if (item.getProductUnit() != null) {
                // The unit is appended through its string form, and only when it is non-null,
                // which is the same value that decides between text and "-".
                sb.append(item.getProductUnit());
            }
            else {
                sb.append("-");
            }
        }
        return sb.toString();
    }


    @Override
    public String toString() {
        // Gives a leading space followed by the product's text, or an empty string when there is
        // no product; no other field appears.
        StringBuilder sb = new StringBuilder();
        if (product != null) {
            sb.append(" ").append(product.toString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityItem entityItem = (EntityItem) o;
        // Batch values that are null, empty or whitespace count as equal, so null matches "  ",
        // while other batches must be equal strings. All other listed fields use Objects.equals.
        // changeTime, movementPickListItem and selected take no part.
        boolean res = Objects.equals(id, entityItem.id)
                && Objects.equals(product, entityItem.product)
                && ((StringUtils.isBlank(batch) && StringUtils.isBlank(entityItem.batch))
                    || Objects.equals(batch, entityItem.batch))
                && Objects.equals(series, entityItem.series)
                && Objects.equals(quality, entityItem.quality)
                && Objects.equals(quantity, entityItem.quantity)
                && Objects.equals(weight, entityItem.weight)
                && Objects.equals(volume, entityItem.volume)
                && Objects.equals(expirationDate, entityItem.expirationDate)
                && Objects.equals(manufactureDate, entityItem.manufactureDate)
                && Objects.equals(entity, entityItem.entity)
                && Objects.equals(place, entityItem.place)
                && Objects.equals(onlyOne, entityItem.onlyOne)
                && deleted == entityItem.deleted
                ;
        if (!res) {
            return false;
        }
        // Order inside each list is ignored. Sizes must match, and every line of this list must
        // occur equally often in both lists.
        if (pickItemsIn != null) {
            // A null list counts as equal to an empty one: null against a non-empty list fails,
            // and null against an empty list passes because the loop below then runs zero times.
            if (entityItem.pickItemsIn != null) {
                if (pickItemsIn.size() != entityItem.pickItemsIn.size()) {
                    return false;
                }
            }
            else if (pickItemsIn.size() > 0) {
                return false;
            }
            int matchesCount = 0;
            // Counts the positions whose element occurs as often here as in the other list. With
            // equal sizes, a full count means both lists hold the same elements with the same
            // multiplicities. Example: [a, a, b] against [b, a, a] passes, but against [a, b, b]
            // it fails because a occurs twice here and once there.
            for (int i = 0; i < pickItemsIn.size(); i++) {
                if (Collections.frequency(pickItemsIn, pickItemsIn.get(i)) == Collections.frequency(entityItem.pickItemsIn, pickItemsIn.get(i))) {
                    matchesCount += 1;
                }
            }
            if (matchesCount != pickItemsIn.size()) {
                return false;
            }
        }
        else if (entityItem.pickItemsIn != null && entityItem.pickItemsIn.size() > 0) {
            return false;
        }

        // Same size, null and frequency checks for outgoing lines, then for partial lines; the
        // first mismatch returns false.
        if (pickItemsOut != null) {
            if (entityItem.pickItemsOut != null) {
                if (pickItemsOut.size() != entityItem.pickItemsOut.size()) {
                    return false;
                }
            }
            else if (pickItemsOut.size() > 0) {
                return false;
            }
            int matchesCount = 0;
            for (int i = 0; i < pickItemsOut.size(); i++) {
                if (Collections.frequency(pickItemsOut, pickItemsOut.get(i)) == Collections.frequency(entityItem.pickItemsOut, pickItemsOut.get(i))) {
                    matchesCount += 1;
                }
            }
            if (matchesCount != pickItemsOut.size()) {
                return false;
            }
        }
        else if (entityItem.pickItemsOut != null && entityItem.pickItemsOut.size() > 0) {
            return false;
        }

        if (pickItemsPart != null) {
            if (entityItem.pickItemsPart != null) {
                if (pickItemsPart.size() != entityItem.pickItemsPart.size()) {
                    return false;
                }
            }
            else if (pickItemsPart.size() > 0) {
                return false;
            }
            int matchesCount = 0;
            for (int i = 0; i < pickItemsPart.size(); i++) {
                if (Collections.frequency(pickItemsPart, pickItemsPart.get(i)) == Collections.frequency(entityItem.pickItemsPart, pickItemsPart.get(i))) {
                    matchesCount += 1;
                }
            }
            if (matchesCount != pickItemsPart.size()) {
                return false;
            }
        }
        else if (entityItem.pickItemsPart != null && entityItem.pickItemsPart.size() > 0) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares. A blank batch is mapped to null so that null, empty
        // and whitespace batches hash alike, and each list is hashed without regard to order. Any
        // field added to equals must be added here too, and because equals treats a null list as
        // equal to an empty one, unorderedHash must give both the same value.
        return Objects.hash(id, product, StringUtils.isBlank(batch) ? null : batch, series, quality,
                quantity, weight, volume, expirationDate, manufactureDate,
                entity, place, onlyOne, deleted,
                ListEqualsUtils.unorderedHash(pickItemsIn), ListEqualsUtils.unorderedHash(pickItemsOut),
                ListEqualsUtils.unorderedHash(pickItemsPart));
    }


    /**
     * Selection flag for check-box use through Selectable; the copy constructor does not copy it,
     * and equals and hashCode ignore it.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }


    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
