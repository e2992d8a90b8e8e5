package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Позиция заказа на расход для взаимодействия с API
 */
public class OrderItemExpense extends OrderItem {

    /**
     * Партии из позиции заказа на расход
     */
    @JsonProperty("entity_items")
    private List<EntityItem> entityItems;

    /**
     * Партии позиции заказа на расход в зоне приемки
     */
    @JsonProperty("area_in_entity_items")
    private List<EntityItem> areaInEntityItems;

    /**
     * Конструктор по умолчанию
     */
    public OrderItemExpense() {
        // Both lists start empty, so the quantity methods can iterate a freshly built item without
        // null checks.
        this.entityItems = new ArrayList<>();
        this.areaInEntityItems = new ArrayList<>();
    }

    public OrderItemExpense(OrderItemExpense src) {
        super(src);
        // super has already ignored a null src, and both lists then stay null.
        if (src == null) {
            return;
        }
        // A null list in src stays null here. Unlike the default constructor, no empty list is
        // created.
        if (src.entityItems != null) {
            this.entityItems = new ArrayList<>();
            for (int i = 0; i < src.entityItems.size(); i++) {
                // Each element is rebuilt through the EntityItem copy constructor, in the same
                // order, so the two lists never share element instances.
                EntityItem item = new EntityItem(src.entityItems.get(i));
                this.entityItems.add(item);
            }
        }
        if (src.areaInEntityItems != null) {
            this.areaInEntityItems = new ArrayList<>();
            for (int i = 0; i < src.areaInEntityItems.size(); i++) {
                EntityItem item = new EntityItem(src.areaInEntityItems.get(i));
                this.areaInEntityItems.add(item);
            }
        }
    }

    /**
     * Получить список партий на основной карте
     *
     * @return Список партий на основной карте
     */
    public List<EntityItem> getEntityItems() {
        // Returns the live list. Callers that add to it change this item's quantities.
        return entityItems;
    }

    /**
     * Установить список партий на основной карте
     *
     * @param entityItems Список партий на основной карте
     */
    public void setEntityItems(List<EntityItem> entityItems) {
        this.entityItems = entityItems;
    }

    /**
     * Получить список партий в зоне приемки
     *
     * @return Список партий в зоне приемки
     */
    public List<EntityItem> getAreaInEntityItems() {
        return areaInEntityItems;
    }

    /**
     * Установить список партий в зоне приемки
     *
     * @param areaInEntityItems Список партий в зоне приемки
     */
    public void setAreaInEntityItems(List<EntityItem> areaInEntityItems) {
        this.areaInEntityItems = areaInEntityItems;
    }

    /**
     * Вычислить кол-во в ЕИ согласно позиции заказа на расход в соответствии с типом единицы измерения (ШТ или ВЕС)
     *
     * @return кол-во в ЕИ согласно позиции заказа на расход
     */
    @JsonIgnore
    public Double getEntityItemQuantity() {
        // Sums entityItems by weight when the unit type is 2, otherwise by quantity. Example:
        // items with quantity 4 and 6 give 10.0. No product or no unit gives 0.0.
        Double res = 0.0d;

        if (product == null || product.getUnit() == null) {
            return res;
        }

        for (EntityItem entityItem : entityItems) {
            if (product.getUnit().getUnitType() == 2) {
                res += entityItem.getWeight();
            } else {
                res += entityItem.getQuantity();
            }
        }

        return res;
    }

    /**
     * Вычислить кол-во в ЕИ по партиям в зоне приемки в соответствии с типом единицы измерения (ШТ или ВЕС)
     *
     * @return кол-во в ЕИ по партиям в зоне приемки
     */
    @JsonIgnore
    public Double getAreaInEntityItemQuantity() {
        // Same rule as getEntityItemQuantity, applied to the receiving-area list.
        Double res = 0.0d;

        if (product == null || product.getUnit() == null) {
            return res;
        }

        for (EntityItem entityItem : areaInEntityItems) {
            if (product.getUnit().getUnitType() == 2) {
                res += entityItem.getWeight();
            } else {
                res += entityItem.getQuantity();
            }
        }

        return res;
    }

    /**
     * Вычислить кол-во в заявке согласно позиции заказа на расход в соответствии с типом единицы измерения (ШТ или ВЕС)
     *
     * @return кол-во в заявке согласно позиции заказа на расход
     */
    @JsonIgnore
    public Double getReserveOutQuantity() {
        // Each outgoing pick line counts its finished value once set, otherwise its start value.
        // Example: start 10 finished 8, plus start 5 unfinished, gives 13.0.
        Double res = 0.0d;

        if (product == null || product.getUnit() == null) {
            return res;
        }

        for (EntityItem entityItem : entityItems) {
            for (PickListItem pickListItem : entityItem.getPickItemsOut()) {
                if (product.getUnit().getUnitType() == 2) {
                    if (pickListItem.getFinishWeight() == null) {
                        res += pickListItem.getStartWeight();
                    } else {
                        res += pickListItem.getFinishWeight();
                    }
                } else {
                    if (pickListItem.getFinishQuantity() == null) {
                        res += pickListItem.getStartQuantity();
                    } else {
                        res += pickListItem.getFinishQuantity();
                    }
                }
            }

        }

        return res;
    }

    /**
     * Вычислить заблокированное кол-во согласно позиции заказа на расход в соответствии с типом единицы измерения (ШТ или ВЕС)
     *
     * @return Заблокированное кол-во позиции заказа на расход
     */
    @JsonIgnore
    public Double getBlockedQuantity() {
        // An item flagged both blocked in inventory and blocked out is still counted only once.
        Double res = 0.0d;

        if (product == null || product.getUnit() == null) {
            return res;
        }

        for (EntityItem entityItem : entityItems) {
            if (entityItem.isBlockedInventory() || entityItem.isBlockedOut()) {
                if (product.getUnit().getUnitType() == 2) {
                    res += entityItem.getWeight();
                } else {
                    res += entityItem.getQuantity();
                }
            }
        }

        return res;
    }

    /**
     * Вычислить свободное кол-во исходя из кол-ва в ЕИ, кол-ва в заявке и заблокированного кол-ва для позиции заказа на расход
     *
     * @return Свободное кол-во для позиции заказа на расход
     */
    @JsonIgnore
    public Double getFreeQuantity() {
        // No clamping is applied. Example: 20 on hand, 13 reserved and 4 blocked give 3.0, and
        // overlapping reserves and blocks can drive the result below zero.
        return getEntityItemQuantity() - getReserveOutQuantity() - getBlockedQuantity();
    }

    /**
     * Вычислить цвет строки позиции заказа относительно ее свойств и кол-ва
     *
     * @return Цвет строки позиции заказа
     */
    @JsonIgnore
    public String getColor() {
        // если товар деактивирован
        if (product.isActiveBoolean() != null && !product.isActiveBoolean()) {
            // A deactivated product wins over every quantity check. A null active flag is treated
            // as active.
            return "yellow";
        }

        // The free amount is compared with the ordered amount in the same measure, weight or
        // quantity, chosen by unit type.
        Double quantity = getFreeQuantity();
        Double productQuantity = getProductQuantity();
        // Exactly zero free gives red. A negative free amount falls through to the shortfall
        // branch instead.
        if (quantity == 0) {
            return "red";
        } else if (quantity < productQuantity) {
            // Example: 10 ordered and 7 free is a shortfall. It stays uncoloured only if
            // TaskOrderItem.checkPermissibleMissing accepts it, otherwise it is blue.
            if (TaskOrderItem.checkPermissibleMissing(product, productQuantity, quantity)) {
                return "";
            } else {
                return "blue";
            }
        }

        return "";
    }


    /**
     * Получить результат сравнения текущей позиции заказа на расход с другой позицией заказа на расход
     * @param o Позиция заказа на расход
     * @return результат сравнения
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base fields are checked first, so the list comparison runs only for items that already
        // match there.
        boolean res = super.equals(o);
        if (!res) return false;
        OrderItemExpense that = (OrderItemExpense) o;

        if (entityItems != null) {
            if (that.entityItems != null) {
                if (entityItems.size() != that.entityItems.size()) {
                    return false;
                }
            } else {
                if (entityItems.size() > 0) {
                    return false;
                }
            }

            // Element order is ignored. Each element is paired with one not yet paired equal element,
            // and the total must equal this list's size. Example: [a, b] against [b, a] gives 2.
            int matchesCount = 0;
            boolean[] used = new boolean[that.entityItems == null ? 0 : that.entityItems.size()];
            for (int i = 0; i < entityItems.size(); i++) {
                for (int j = 0; j < that.entityItems.size(); j++) {
                    if (!used[j] && entityItems.get(i).equals(that.entityItems.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != this.entityItems.size()) {
                return false;
            }
        } else if (that.entityItems != null && that.entityItems.size() > 0) {
            return false;
        }

        // The receiving-area list follows the same size and pair-count rule as entityItems.
        if (areaInEntityItems != null) {
            if (that.areaInEntityItems != null) {
                if (areaInEntityItems.size() != that.areaInEntityItems.size()) {
                    return false;
                }
            } else {
                if (areaInEntityItems.size() > 0) {
                    return false;
                }
            }

            int matchesCount = 0;
            boolean[] used = new boolean[that.areaInEntityItems == null ? 0 : that.areaInEntityItems.size()];
            for (int i = 0; i < areaInEntityItems.size(); i++) {
                for (int j = 0; j < that.areaInEntityItems.size(); j++) {
                    if (!used[j] && areaInEntityItems.get(i).equals(that.areaInEntityItems.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != this.areaInEntityItems.size()) {
                return false;
            }
        } else if (that.areaInEntityItems != null && that.areaInEntityItems.size() > 0) {
            return false;
        }
        return true;
    }
}
