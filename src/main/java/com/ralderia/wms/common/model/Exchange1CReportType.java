/*
 * Lists the kinds of data exchanged with 1C, each with a fixed integer code. asInt and asEnum
 * convert between constants and codes. fromDocOrderType separately maps the string order-type
 * codes "1" to "12" to the document constants.
 */
package com.ralderia.wms.common.model;

public enum Exchange1CReportType {

    COUNTERPARTY(1),
    COUNTERPARTY_CONTRACT(2),
    STATIC_ROUTE(3),
    AFFILIATE_TYPE(4),
    AFFILIATE(5),
    WAREHOUSE(6),
    RETAIL_WAREHOUSE(7),
    EMPLOYEE(8),
    NOMENCLATURE_TYPE(9),
    NOMENCLATURE_KIND(10),
    NOMENCLATURE_GROUP(11),
    PRODUCT_GROUP(12),
    PACKING_KIND(13),
    PRODUCT_STATUS(14),
    PRODUCT(15),
    SERIES(16),
    EAN(17),
    TARE_TYPE(18),
    PACKING(19),
    QUALITY(20),
    DELIVERY_TYPE(21),
    ENTITY_TYPE(22),
    RECEPTION_FROM_SUPPLIER(23),
    SHIPMENT(24),
    RETURN_TO_WAREHOUSE(25),
    RETURN_TO_SUPPLIER(26),
    MOVING_TO_WAREHOUSE(27),
    MOVING_FROM_WAREHOUSE(28),
    CROSS_DOCKING_RECEPTION(29),
    CROSS_DOCKING_SHIPMENT(30),
    RECEPTION_FROM_PRODUCTION(31),
    SELLING_TO_EMPLOYEE(32),
    PICKUP(33),
    INVENTORY(34),
    /**
     * Placed between INVENTORY and ORDER_ITEM, so it sits in the middle of values() and ordinal()
     * order. Its code of 9999 is what asEnum matches, not its position.
     */
    UNKNOWN_ORDER_TYPE(9999),
    ORDER_ITEM(35),
    ORDER_ENTITY(36),
    RECEPTION_RECEIPT(37),
    SHIPMENT_RECEIPT(38),
    CONFIRM_SURPLUS(39),
    CONFIRM_WRITEOFF(40),
    CANCEL_SURPLUS(41),
    CANCEL_WRITEOFF(42),
    ORDER_TARE(43),
    RECEPTION_TARE_RECEIPT(44),
    INVENTORY_RECEIPT(45),
    VEHICLE_TYPE(46),
    POSITION_TYPE(47),
    PERSON_TYPE(48),
    DELIVERY_ZONE_TYPE(49),
    PARTNERS(50),
    DYNAMIC_ROUTE_TYPE(51),
    SALE_POINT_TYPE(52),
    MOVING(53);

    private final int value;

    private Exchange1CReportType(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    /**
     * A linear scan over values(). For example, 35 returns ORDER_ITEM and 9999 returns
     * UNKNOWN_ORDER_TYPE, while 0, 54 or any other unlisted code throws IllegalArgumentException.
     */
    public static Exchange1CReportType asEnum(int value) {
        for (Exchange1CReportType type: Exchange1CReportType.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No Exchange1CReportType enum constant for value " + value);
    }

    /**
     * Order-type strings use their own numbering, separate from asInt. For example, "1" returns
     * RECEPTION_FROM_SUPPLIER, whose asInt is 23. Matching is exact, so "01", " 1" or "13" fall to
     * UNKNOWN_ORDER_TYPE. A null orderType throws NullPointerException, because Java's switch on a
     * String dereferences it.
     */
    public static Exchange1CReportType fromDocOrderType(String orderType) {
        switch (orderType) {
            case "1":
                return RECEPTION_FROM_SUPPLIER;
            case "2":
                return SHIPMENT;
            case "3":
                return RETURN_TO_WAREHOUSE;
            case "4":
                return RETURN_TO_SUPPLIER;
            case "5":
                return MOVING_TO_WAREHOUSE;
            case "6":
                return MOVING_FROM_WAREHOUSE;
            case "7":
                return CROSS_DOCKING_RECEPTION;
            case "8":
                return CROSS_DOCKING_SHIPMENT;
            case "9":
                return RECEPTION_FROM_PRODUCTION;
            case "10":
                return SELLING_TO_EMPLOYEE;
            case "11":
                return PICKUP;
            case "12":
                return INVENTORY;
            default:
                return UNKNOWN_ORDER_TYPE;
        }
    }

}
