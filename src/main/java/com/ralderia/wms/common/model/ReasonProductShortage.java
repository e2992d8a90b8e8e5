/*
 * Reasons a product may fall short during an operation, each carrying a numeric code and a display
 * string that asEnum maps back from the code.
 */
package com.ralderia.wms.common.model;

public enum ReasonProductShortage {
    /**
     * Codes do not follow declaration order: NO_PRODUCT is 11 and LESS_PLACE_VOLUME is 12, yet
     * they sit first and third. So ordinal() differs from asInt(), and only asInt() gives the
     * stored code. The twelve codes run from 1 to 12 with no repeats.
     */
    NO_PRODUCT(11,                      "reasonproductshortage.noproduct"),                     // Нет товара
    LESS_PRODUCT(1,                     "reasonproductshortage.lessproduct"),                   // Меньше товара
    LESS_PLACE_VOLUME(12,               "reasonproductshortage.lessplacevolume"),               // Недостаточный объём места
    DEFECT(2,                           "reasonproductshortage.defect"),                        // Брак
    PLACE_BLOCKEDIN(3,                  "reasonproductshortage.placeblockedin"),                // Блокирован для приемки
    PLACE_BLOCKEDOUT(4,                 "reasonproductshortage.placeblockedout"),               // Блокирован для выдачи
    REFUSAL_RESELECTION(5,              "reasonproductshortage.refusalreselection"),            // Отказ от дополнительной выборки
    INCOMPLETE_REPLENISHMENT(6,         "reasonproductshortage.incompletereplenishment"),       // Неполное пополнение
    PRODUCT_BLOCKED(7,                  "reasonproductshortage.productblocked"),                // Тип товара заблокирован
    LESS_REMAINDER(8,                   "reasonproductshortage.lessremainder"),                 // Недостаточный остаток
    NO_REMAINDER(9,                     "reasonproductshortage.noremainder"),                   // Остаток отсутствует
    REMAINDER_BLOCKED(10,               "reasonproductshortage.remainderblocked");              // Остаток товара заблокирован

    private final int value;
    private final String display;

    ReasonProductShortage(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Linear search over values(): asEnum(12) matches LESS_PLACE_VOLUME on the third step, while 0
     * or 13 matches nothing and throws IllegalArgumentException.
     */
    public static ReasonProductShortage asEnum(int value) {
        for(ReasonProductShortage reason: ReasonProductShortage.values()) {
            if(value == reason.asInt()) {
                return reason;
            }
        }

        throw new IllegalArgumentException("No ReasonProductShortage enum constant for value "+String.valueOf(value));
    }
}
