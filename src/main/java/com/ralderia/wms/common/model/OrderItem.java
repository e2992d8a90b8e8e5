package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Позиция заказа для взаимодействия с API
 */
public class OrderItem {

    /**
     * Наименование таблицы прихода пакета "orderitem_income"
     */
    public static final String METADATA_INCOME_NAME = "orderitem_income";

    /**
     * Наименование таблицы расхода пакета "orderitem_expense"
     */
    public static final String METADATA_EXPENSE_NAME = "orderitem_expense";

    /**
     * Наименование представления прихода пакета "orderitem_income_view"
     */
    public static final String VIEW_METADATA_INCOME_NAME = "orderitem_income_view";

    /**
     * Наименование представления расхода пакета "orderitem_expense_view"
     */
    public static final String VIEW_METADATA_EXPENSE_NAME = "orderitem_expense_view";

    /**
     * Максимальная длина партии
     */
    public static final int BATCH_MAX_LENGTH = 30;

    // Общие поля для заказа на приход и на расход
    /**
     * Идентификатор
     */
    @JsonProperty("id")
    protected UUID id;
    /**
     * Номер позиции
     */
    @JsonProperty("row_num")
    protected int rowNum;
    /**
     * Товар
     */
    @JsonProperty("product")
    protected Product product;
    /**
     * Партия
     */
    @JsonProperty("batch")
    protected String batch;
    /**
     * Серия
     */
    @JsonProperty("series")
    protected Series series;
    /**
     * Качество
     */
    @JsonProperty("quality")
    protected Quality quality;
    /**
     * Количество в ЕИ
     */
    @JsonProperty("quantity")
    protected Double quantity;

    /**
     * Вес
     */
    @JsonProperty("weight")
    protected Double weight;
    /**
     * Объем
     */
    @JsonProperty("volume")
    protected Double volume;
    /**
     * Дата срока годности
     */
    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate expirationDate;
    /**
     * Дата изготовления
     */
    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate manufactureDate;

    /**
     * The three expense quantities are boxed, so null means the value was not sent. They are
     * copied and compared in equals, but not hashed.
     */
    @JsonProperty("expense_free_quantity")
    protected Double expenseFreeQuantity;

    @JsonProperty("expense_blocked_quantity")
    protected Double expenseBlockedQuantity;

    @JsonProperty("expense_areain_quantity")
    protected Double expenseAreaInQuantity;

    /**
     * Ссылка на партию
     */
    @JsonProperty("entity")
    protected Entity entity;
    /**
     * Дублирующие данные на исходный заказ
     */
    @JsonProperty("order")
    protected DocOrder order;
    /**
     * Признак удаления
     */
    @JsonIgnore
    protected boolean deleted;

    /**
     * Признак, что для товара позиции определен хотя бы один адрес отбора
     */
    @JsonProperty("product_selection_address_exists")
    protected boolean productSelectionAddressExists = false;
    /**
     * Признак, что для товара позиции определена хотя бы одна упаковка
     */
    @JsonProperty("product_packing_exists")
    protected boolean productPackingExists = false;
    /**
     * Признак, что для товара позиции определен хотя бы один ШК
     */
    @JsonProperty("product_ean_exists")
    protected boolean productEanExists = false;
    /**
     * признак того, что нужно проверять товар на комплектность при приемке
     */
    @JsonProperty("product_check_packing")
    protected boolean productCheckPacking;
    /**
     * Конструктор по умолчанию
     */
    public OrderItem() {
    }


    /**
     * Конструктор из другого объекта
     * @param src Объект-источник данных
     */
    public OrderItem(OrderItem src) {
        // A null source leaves every default: null references, rowNum 0 and all flags false.
        if (src == null) {
            return;
        }
        // Shallow copy. Product, series, quality, entity and order are shared with src, so
        // changing one of them affects both items.
        this.id = src.id;
        this.rowNum = src.rowNum;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.quantity = src.quantity;
        this.weight = src.weight;
        this.volume = src.volume;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.expenseFreeQuantity = src.expenseFreeQuantity;
        this.expenseBlockedQuantity = src.expenseBlockedQuantity;
        this.expenseAreaInQuantity = src.expenseAreaInQuantity;
        this.entity = src.entity;
        this.order = src.order;
        this.deleted = src.deleted;
        this.productSelectionAddressExists = src.productSelectionAddressExists;
        this.productPackingExists = src.productPackingExists;
        this.productEanExists = src.productEanExists;
        this.productCheckPacking = src.productCheckPacking;
    }


    /**
     * Получить id позиции заказа
     *
     * @return id позиции заказа
     */
    public UUID getId() {
        return id;
    }

    /**
     * Установить id позиции заказа
     *
     * @param id id позиции заказа
     */
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Получить строку позиции заказа
     *
     * @return строка позиции заказа
     */
    public int getRowNum() {
        // Primitive int, so JSON without row_num gives 0, which toString prints as "0.".
        return rowNum;
    }

    /**
     * Установить строку позиции заказа
     *
     * @param rowNum строка позиции заказа
     */
    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * Получить товар позиции заказа
     *
     * @return товар позиции заказа
     */
    public Product getProduct() {
        return product;
    }

    /**
     * Установить товар позиции заказа
     *
     * @param product товар позиции заказа
     */
    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Получить партию позиции заказа
     *
     * @return партию позиции заказа
     */
    public String getBatch() {
        return batch;
    }

    /**
     * Установить партию позиции заказа
     *
     * @param batch партию позиции заказа
     */
    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * Получить серию позиции заказа
     *
     * @return серию позиции заказа
     */
    public Series getSeries() {
        return series;
    }

    /**
     * Установить серию позиции заказа
     *
     * @param series серию позиции заказа
     */
    public void setSeries(Series series) {
        this.series = series;
    }

    /**
     * Получить качество позиции заказа
     *
     * @return качество позиции заказа
     */
    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    /**
     * Получить количество в ЕИ позиции заказа
     *
     * @return количество в ЕИ позиции заказа
     */
    public Double getQuantity() {
        return quantity;
    }

    /**
     * Установить количество в ЕИ позиции заказа
     *
     * @param quantity количество в ЕИ позиции заказа
     */
    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    /**
     * Получить вес позиции заказа
     *
     * @return вес позиции заказа
     */
    public Double getWeight() {
        return weight;
    }

    /**
     * Установить вес позиции заказа
     *
     * @param weight вес позиции заказа
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }

    /**
     * Получить объем позиции заказа
     *
     * @return объем позиции заказа
     */
    public Double getVolume() {
        return volume;
    }

    /**
     * Установить объем позиции заказа
     *
     * @param volume объем позиции заказа
     */
    public void setVolume(Double volume) {
        this.volume = volume;
    }

    /**
     * Получить дату годности позиции заказа
     *
     * @return дата годности позиции заказа
     */
    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    /**
     * Установить дату годности позиции заказа
     *
     * @param expirationDate дата годности позиции заказа
     */
    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Получить дату изготовления позиции заказа
     *
     * @return дата изготовления позиции заказа
     */
    public LocalDate getManufactureDate() {
        return manufactureDate;
    }

    /**
     * Установить дату изготовления позиции заказа
     *
     * @param manufactureDate дата изготовления позиции заказа
     */
    public void setManufactureDate(LocalDate manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public Double getExpenseFreeQuantity() {
        return expenseFreeQuantity;
    }

    public void setExpenseFreeQuantity(Double expenseFreeQuantity) {
        this.expenseFreeQuantity = expenseFreeQuantity;
    }

    public Double getExpenseBlockedQuantity() {
        return expenseBlockedQuantity;
    }

    public void setExpenseBlockedQuantity(Double expenseBlockedQuantity) {
        this.expenseBlockedQuantity = expenseBlockedQuantity;
    }

    public Double getExpenseAreaInQuantity() {
        return expenseAreaInQuantity;
    }

    public void setExpenseAreaInQuantity(Double expenseAreaInQuantity) {
        this.expenseAreaInQuantity = expenseAreaInQuantity;
    }

    /**
     * Получить партию позиции заказа
     *
     * @return партия позиции заказа
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Установить  партию позиции заказа
     *
     * @param entity партия позиции заказа
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Получить заказ в позиции заказа
     *
     * @return заказ в позиции заказа
     */
    public DocOrder getOrder() {
        return order;
    }

    /**
     * Установить заказ в позиции заказа
     *
     * @param order заказ в позиции заказа
     */
    public void setOrder(DocOrder order) {
        this.order = order;
    }

    /**
     * Получить признак удаленности позиции заказа
     *
     * @return Признак удаленности позиции заказа
     */
    public boolean isDeleted() {
        // deleted is ignored by Jackson, so it never crosses the API. It is still copied by the
        // copy constructor and takes part in equals and hashCode.
        return deleted;
    }

    /**
     * Установить признак удаленности позиции заказа
     *
     * @param deleted Признак удаленности позиции заказа
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    /**
     * Получить признак наличия адресов отбора у позиции заказа
     *
     * @return Признак наличия адресов отбора у позиции заказа
     */
    public boolean isProductSelectionAddressExists() {
        // Three of the four product flags are explicitly initialised to false. productCheckPacking
        // is false by primitive default, so all four read false when absent from JSON.
        return productSelectionAddressExists;
    }

    /**
     * Установить признак наличия адресов отбора у позиции заказа
     *
     * @param productSelectionAddressExists Признак наличия адресов отбора у позиции заказа
     */
    public void setProductSelectionAddressExists(boolean productSelectionAddressExists) {
        this.productSelectionAddressExists = productSelectionAddressExists;
    }

    /**
     * Получить признак наличия упаковок у позиции заказа
     *
     * @return Признак наличия упаковок у позиции заказа
     */
    public boolean isProductPackingExists() {
        return productPackingExists;
    }

    /**
     * Установить признак наличия упаковок у позиции заказа
     *
     * @param productPackingExists Признак наличия упаковок у позиции заказа
     */
    public void setProductPackingExists(boolean productPackingExists) {
        this.productPackingExists = productPackingExists;
    }

    /**
     * Получить признак наличия шк у позиции заказа
     *
     * @return Признак наличия шк у позиции заказа
     */
    public boolean isProductEanExists() {
        return productEanExists;
    }

    /**
     * Установить признак наличия шк у позиции заказа
     *
     * @param productEanExists Признак наличия шк у позиции заказа
     */
    public void setProductEanExists(boolean productEanExists) {
        this.productEanExists = productEanExists;
    }

    /**
     * Получить признак того, что нужно проверять товар на комплектность при приемке
     *
     * @return признак того, что нужно проверять товар на комплектность при приемке
     */
    public boolean isProductCheckPacking() {
        return productCheckPacking;
    }

    /**
     * Установить признак того, что нужно проверять товар на комплектность при приемке
     *
     * @param productCheckPacking признак того, что нужно проверять товар на комплектность при приемке
     */
    public void setProductCheckPacking(boolean productCheckPacking) {
        this.productCheckPacking = productCheckPacking;
    }

    /**
     * Получить артикул позиции заказа через товар
     *
     * @return артикул позиции заказа через товар
     */
    @JsonIgnore
    public String getProductArticleNumber() {
        // Each product-derived getter returns null when no product is set, instead of throwing.
        if (product != null) {
            return product.getArticleNumber();
        }
        return null;
    }

    /**
     * Получить наименование позиции заказа через товар
     *
     * @return наименование позиции заказа через товар
     */
    @JsonIgnore
    public String getProductName() {
        if (product != null) {
            return product.getProductName();
        }
        return null;
    }

    /**
     * Получить единицу измерения позиции заказа через товар
     *
     * @return единицу измерения позиции заказа через товар
     */
    @JsonIgnore
    public Unit getProductUnit() {
        if (product != null) {
            return product.getUnit();
        }
        return null;
    }

    /**
     * Получить тип упаковки позиции заказа через товар
     *
     * @return тип упаковки позиции заказа через товар
     */
    @JsonIgnore
    public PackingKind getProductPackingKind() {
        if (product != null) {
            return product.getPackingKind();
        }
        return null;
    }

    /**
     * Получить количество позиции заказа через товар
     *
     * @return  количество позиции заказа через товар
     */
    @JsonIgnore
    public Double getProductQuantity() {
        // Picks the figure that matches the unit. Unit type 2 returns weight, any other type or a
        // missing unit returns quantity. Example: unit type 2, weight 12.5, quantity 3 gives 12.5.
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return weight;
            } else {
                return quantity;
            }
        }
        // No product means no unit to decide by, so the result is null, not 0.
        return null;
    }

    /**
     * Получить код родительского заказа у расхода
     * @return Код родительского заказа у расхода
     */
    @JsonIgnore
    public String getDocOrderCode() {
        // The parent order is optional. Without it, code and create date are both null.
        if (order != null) {
            return order.getCode();
        }
        return null;
    }

    /**
     * Получить дату создания родительского заказа у расхода
     * @return Дата создания родительского заказа у расхода
     */
    @JsonIgnore
    public LocalDateTime getDocOrderCreateDate() {
        if (order != null) {
            return order.getCreateDate();
        }
        return null;
    }

    /**
     * Получить строковое представление позиции заказа
     *
     * @return Строковое представление позиции заказа
     */
    @Override
    public String toString() {
        // Example: rowNum 3 with a product gives "3. " followed by the product text. Without a
        // product it gives just "3.".
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(rowNum)).append(".");
        if (product != null) {
            sb.append(" ").append(product.toString());
        }
        return sb.toString();
    }

    /**
     * Получить результат сравнения текущей позиции заказа с другой позицией заказа
     * @param o Позиция заказа
     * @return результат сравнения
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an OrderItem never equals an OrderItemExpense even when every
        // shared field matches.
        if (o == null || getClass() != o.getClass()) return false;
        OrderItem docItem = (OrderItem) o;

        // Batches null, empty and whitespace-only count as the same value. Any other batch must
        // match exactly. All three expense quantities and the deleted flag also take part.
        if (!(  Objects.equals(id, docItem.id)
                &&  rowNum == docItem.rowNum
                &&  Objects.equals(product, docItem.product)
                &&  (StringUtils.isBlank(batch) && StringUtils.isBlank(docItem.batch) || Objects.equals(batch, docItem.batch))
                &&  Objects.equals(series, docItem.series)
                &&  Objects.equals(quality, docItem.quality)
                &&  Objects.equals(quantity, docItem.quantity)
                &&  Objects.equals(weight, docItem.weight)
                &&  Objects.equals(volume, docItem.volume)
                &&  Objects.equals(expirationDate, docItem.expirationDate)
                &&  Objects.equals(manufactureDate, docItem.manufactureDate)
                &&  Objects.equals(expenseFreeQuantity, docItem.expenseFreeQuantity)
                &&  Objects.equals(expenseBlockedQuantity, docItem.expenseBlockedQuantity)
                &&  Objects.equals(expenseAreaInQuantity, docItem.expenseAreaInQuantity)
                &&  Objects.equals(entity, docItem.entity)
                &&  Objects.equals(order, docItem.order)
                &&  deleted == docItem.deleted
                &&  productSelectionAddressExists == docItem.productSelectionAddressExists
                &&  productPackingExists == docItem.productPackingExists
                &&  productEanExists == docItem.productEanExists
                &&  productCheckPacking == docItem.productCheckPacking
        )) return false;
        return true;
    }

    /**
     * Получить хэш-код текущего объекта
     * @return хэш-код текущего объекта
     */
    @Override
    public int hashCode() {
        // The three expense quantities are left out of the hash. Any field added here must also be
        // compared in equals, or equal items could hash differently.
        return java.util.Objects.hash(id, rowNum, product,
                StringUtils.isBlank(batch) ? null : batch, series,
                quality, quantity, weight, volume, expirationDate, manufactureDate,
                entity, order,
                deleted,
                productSelectionAddressExists, productPackingExists, productEanExists,
                productCheckPacking);
    }

}
