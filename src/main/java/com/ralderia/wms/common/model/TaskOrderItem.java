/*
 * Describes one task line as compared with its order. Each numeric stage is kept as a quantity and
 * weight pair: the actual amount, the task amount, the ordered amount, a control amount with a
 * later delta, and the last correction. The derived getters are hidden from JSON. They read the
 * weight side when the product's unit type is 2 and the quantity side otherwise, and return null
 * when there is no product. getFinalProductQuantity layers the stages, getDifference sets the
 * ordered amount against the actual one, and getColor runs the static tolerance checks on that
 * difference to pick a colour.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TaskOrderItem {

    public static final String METADATA_INCOME_NAME = "task_order_item_income";
    public static final String METADATA_EXPENSE_NAME = "task_order_item_expense";
    public static final String METADATA_FINISH_INCOME_NAME = "task_order_item_finish_income";
    public static final String METADATA_FINISH_EXPENSE_NAME = "task_order_item_finish_expense";

    @JsonProperty("id")
    protected UUID id;

    @JsonProperty("task")
    protected Task task;

    @JsonProperty("entity")
    protected Entity entity;

    @JsonProperty("order_item")
    protected OrderItem orderItem;

    @JsonProperty("product")
    protected Product product;

    @JsonProperty("quality")
    protected Quality quality;

    @JsonProperty("quantity")
    protected Double quantity;

    @JsonProperty("task_quantity")
    protected Double taskQuantity;

    @JsonProperty("order_quantity")
    protected Double orderQuantity;

    @JsonProperty("control_quantity")
    protected Double controlQuantity;

    /**
     * getAfterControlProductQuantity adds this offset to the control value; for example, control
     * 50 with delta -2 gives 48.
     */
    @JsonProperty("after_control_quantity_delta")
    protected Double afterControlQuantityDelta;

    @JsonProperty("weight")
    protected Double weight;

    @JsonProperty("task_weight")
    protected Double taskWeight;

    @JsonProperty("order_weight")
    protected Double orderWeight;

    @JsonProperty("control_weight")
    protected Double controlWeight;

    @JsonProperty("after_control_weight_delta")
    protected Double afterControlWeightDelta;

    @JsonProperty("batch")
    protected String batch;

    @JsonProperty("series")
    protected Series series;

    @JsonProperty("expiration_date")
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    protected LocalDate expirationDate;

    @JsonProperty("manufacture_date")
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    protected LocalDate manufactureDate;

    @JsonProperty("item_row_num")
    protected Integer itemRowNum;

    @JsonProperty("last_correction_task_quantity")
    protected Double lastCorrectionTaskQuantity;

    @JsonProperty("last_correction_task_weight")
    protected Double lastCorrectionTaskWeight;

    public TaskOrderItem() {

    }

    /**
     * Shallow copy: references such as task and product are shared with the source. itemRowNum is
     * not copied and stays null, and a null source leaves every field null.
     */
    public TaskOrderItem(TaskOrderItem src) {
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.task = src.task;
        this.entity = src.entity;
        this.orderItem = src.orderItem;
        this.product = src.product;
        this.quality = src.quality;
        this.quantity = src.quantity;
        this.taskQuantity = src.taskQuantity;
        this.orderQuantity = src.orderQuantity;
        this.weight = src.weight;
        this.taskWeight = src.taskWeight;
        this.orderWeight = src.orderWeight;
        this.controlQuantity = src.controlQuantity;
        this.controlWeight = src.controlWeight;
        this.afterControlQuantityDelta = src.afterControlQuantityDelta;
        this.afterControlWeightDelta = src.afterControlWeightDelta;
        this.batch = src.batch;
        this.series = src.series;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.lastCorrectionTaskQuantity = src.lastCorrectionTaskQuantity;
        this.lastCorrectionTaskWeight = src.lastCorrectionTaskWeight;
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

    @JsonIgnore
    public Unit getProductUnit() {
        if (product != null) {
            return product.getUnit();
        }
        return null;
    }

    @JsonIgnore
    public Double getProductQuantity() {
        if (product != null) {
            // Unit type 2 selects the weight side of a pair; a missing unit or any other type
            // selects the quantity side. The getters below repeat the same test.
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return weight;
            } else {
                return quantity;
            }
        }
        return null;
    }

    @JsonIgnore
    public Double getTaskProductQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return taskWeight;
            } else {
                return taskQuantity;
            }
        }
        return null;
    }

    @JsonIgnore
    public Double getOrderProductQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return orderWeight;
            } else {
                return orderQuantity;
            }
        }
        return null;
    }

    @JsonIgnore
    public Double getControlProductQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return controlWeight;
            } else {
                return controlQuantity;
            }
        }
        return null;
    }

    @JsonIgnore
    public Double getAfterControlProductQuantity() {
        // Returns null unless both the control value and the matching delta are present. A missing
        // product also yields null, because the control value is then null.
        Double controlProductQuantity = getControlProductQuantity();
        if (controlProductQuantity == null) {
            return null;
        }

        Double delta = null;
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                delta = afterControlWeightDelta;
            } else {
                delta = afterControlQuantityDelta;
            }
        }

        if (delta == null) {
            return null;
        }

        return controlProductQuantity + delta;
    }

    @JsonIgnore
    public Double getFinalProductQuantity() {
        // Takes the latest stage that has a value: after-control first, then control, then
        // ordered. For example, control 40 with no delta returns 40; with neither, it returns the
        // ordered amount, which may still be null.
        Double afterControlProductQuantity = getAfterControlProductQuantity();
        if (afterControlProductQuantity != null) {
            return afterControlProductQuantity;
        }
        Double controlProductQuantity = getControlProductQuantity();
        if (controlProductQuantity != null) {
            return controlProductQuantity;
        }
        return getOrderProductQuantity();
    }

    @JsonIgnore
    public LocalDateTime getInvoiceFinishDate() {
        // task is dereferenced without a check, so it must be set before this is called or a
        // NullPointerException follows.
        if (task.getInvoice() != null) {
            return task.getInvoice().getFinishDate();
        } else {
            return null;
        }
    }

    @JsonIgnore
    public Double getDifference() {
        // Since && binds tighter than ||, defect quality alone, or a missing order item alone,
        // returns null.
        if (quality != null && quality.isDefect() || orderItem == null) {
            return null;
        }
        Double value1 = getProductQuantity();
        Double value2 = getOrderProductQuantity();
        if (value1 == null) {
            value1 = 0.0;
        }
        if (value2 == null) {
            value2 = 0.0;
        }
        // Ordered minus actual, with a missing side counted as 0: ordered 10 and actual 7 give 3,
        // and a negative result means more than was ordered.
        return value2 - value1;
    }

    @JsonIgnore
    public Double getFinalProductDifference() {
        if (quality != null && quality.isDefect() || orderItem == null) {
            return null;
        }
        Double value1 = getProductQuantity();
        Double value2 = getFinalProductQuantity();
        if (value1 == null) {
            value1 = 0.0;
        }
        if (value2 == null) {
            value2 = 0.0;
        }
        // Final minus actual, with null sides counted as 0, so it measures the after-control,
        // control or ordered amount against the actual one.
        return value2 - value1;
    }

    @JsonIgnore
    public Double getLastCorrectionTaskProductQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return lastCorrectionTaskWeight;
            } else {
                return lastCorrectionTaskQuantity;
            }
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode() {
        // Like getInvoiceFinishDate, this needs task to be non-null.
        if (task.getInvoice() != null) {
            return task.getInvoice().getCode();
        } else {
            return null;
        }
    }

    /**
     * Null arguments pass. For no unit or a unit type other than 2, it passes only if
     * productQuantity >= orderQuantity. For type 2, the tolerance comes from the product, or else
     * from its group. Null, or below .001, means no tolerance. A negative tolerance passes
     * anything.
     */
    public static boolean checkPermissibleAdditional(Product product, Double productQuantity, Double orderQuantity) {
        if (product == null || productQuantity == null || orderQuantity == null) {
            return true;
        }
        if (product.getUnit() == null || product.getUnit().getUnitType() != 2) {
            return productQuantity >= orderQuantity;
        } else {
            Double permissibleAdditionalWeight = product.getPermissibleAdditionalWeight();
            if (permissibleAdditionalWeight == null && product.getProductGroup() != null) {
                permissibleAdditionalWeight = product.getProductGroup().getPermissibleAdditionalWeight();
            }
            if (permissibleAdditionalWeight == null) {
                return productQuantity >= orderQuantity;
            } else if (permissibleAdditionalWeight < 0) {
                return true;
            } else if (permissibleAdditionalWeight < .001) {
                return productQuantity >= orderQuantity;
            } else {
                Double difference = orderQuantity - productQuantity;
                // The percentage is taken relative to productQuantity and as an absolute value.
                // For example, actual 100, ordered 102 and tolerance 2 give difference 2 and
                // percent 2.0, which passes thanks to the 0.000001 slack. An actual of 0 makes the
                // percent infinite, or NaN when the order is also 0, and either result fails.
                Double percent = Math.abs(difference / productQuantity * 100);
                return percent - .000001 <= permissibleAdditionalWeight;
            }
        }
    }

    public static boolean checkPermissibleMissing(Product product, Double productQuantity, Double orderQuantity) {
        // Mirrors checkPermissibleAdditional with the missing-weight tolerance. Null arguments
        // pass, and a negative tolerance passes anything. Without unit type 2, or without a
        // tolerance of at least .001, it passes only if productQuantity <= orderQuantity.
        if (product == null || productQuantity == null || orderQuantity == null) {
            return true;
        }
        if (product.getUnit() == null || product.getUnit().getUnitType() != 2) {
            return productQuantity <= orderQuantity;
        } else {
            Double permissibleMissingWeight = product.getPermissibleMissingWeight();
            if (permissibleMissingWeight == null && product.getProductGroup() != null) {
                permissibleMissingWeight = product.getProductGroup().getPermissibleMissingWeight();
            }
            if (permissibleMissingWeight == null) {
                return productQuantity <= orderQuantity;
            } else if (permissibleMissingWeight < 0) {
                return true;
            } else if (permissibleMissingWeight < .001) {
                return productQuantity <= orderQuantity;
            } else {
                Double difference = productQuantity - orderQuantity;
                // Again relative to productQuantity: actual 105, ordered 100 and tolerance 5 give
                // 5 / 105 * 100, about 4.76, which passes, while actual 110 gives about 9.09 and
                // fails.
                Double percent = Math.abs(difference / productQuantity * 100);
                return percent - .000001 <= permissibleMissingWeight;
            }
        }
    }

    @JsonIgnore
    public String getColor() {
        if (quality != null && quality.isDefect()) {
            return "red";
        }
        if (orderItem == null) {
            return "gray";
        }
        // difference is ordered minus actual. A positive value, less than ordered, goes to the
        // additional check and gives yellow if that fails; a negative value, more than ordered,
        // goes to the missing check and gives blue if that fails. Without unit type 2, any nonzero
        // difference with a known actual amount fails its check.
        Double difference = getDifference();
        if (difference != null) {
            // productQuantity is passed as is, so a null actual amount makes both checks pass. A
            // null ordered amount becomes 0, matching getDifference.
            Double productQuantity = getProductQuantity();
            Double orderQuantity = getOrderProductQuantity();
            if (orderQuantity == null) {
                orderQuantity = 0.0;
            }
            if (difference > 0) {
                if (!checkPermissibleAdditional(product, productQuantity, orderQuantity)) {
                    return "yellow";
                } else {
                    return "";
                }
            } else if (difference < 0) {
                if (!checkPermissibleMissing(product, productQuantity, orderQuantity)) {
                    return "blue";
                } else {
                    return "";
                }
            }
        }
        // A difference of exactly 0 also ends here with the empty string.
        return "";
    }

    @Override
    public String toString() {
        // Each present part brings its own leading space or bracket, so the result starts with a
        // space when a product exists and is empty when product, batch, series and quality are all
        // missing. An empty batch is skipped like a null one.
        StringBuilder sb = new StringBuilder();
        if (product != null) {
            sb.append(" ").append(product);
        }
        if (batch != null && !batch.equals("")) {
            sb.append(" (").append(batch).append(")");
        }
        if (series != null) {
            sb.append(" (").append(series).append(")");
        }
        if (quality != null) {
            sb.append(" ").append(quality);
        }
        return sb.toString();
    }
}
