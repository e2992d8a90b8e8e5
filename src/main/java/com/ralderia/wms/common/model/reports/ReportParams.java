/*
 * Collects the shared constants for spreadsheet and HTML reports: template file names, base names
 * for generated output files, the short codes that mark placeholders in templates, zero-based
 * column positions for importing storage places from a sheet, and the letters written for boolean
 * flags. Every member is static and final, so the class holds no state and needs no instance or
 * call order; other code reads the values directly. Placeholder codes are three-digit strings
 * whose first digit groups them, and a full placeholder joins such a code to the shared prefix.
 */
package com.ralderia.wms.common.model.reports;

public class ReportParams {


    /**
     * Template names keep their extension, so an .xlsx template and an .html template are told
     * apart only by this suffix.
     */
    public static final String StoragePlacesTemplateName = "storage_places.xlsx";
    public static final String TaskProductsHtmlTemplateName = "task_products.html";
    public static final String InventoryNotorietyHtmlTemplateName = "inventory_notoriety.html";
    public static final String InventoryActHtmlTemplateName = "inventory_act.html";
    public static final String ProductSelectionAddressesTemplateName = "product_selection_addresses.xlsx";

    /**
     * Output names carry no extension or folder, so whatever writes the file must add both.
     */
    public static final String StoragePlacesOutFileName = "storage_places";
    public static final String ProductsOutFileName = "products";
    public static final String ProductBalanceOutFileName = "productbalance";
    public static final String NomenclatureKindsOutFileName = "nomenclature_kinds";
    public static final String NomenclatureGroupsOutFileName = "nomenclature_groups";
    public static final String TaskProductsOutFileName = "task_products";
    public static final String InvoiceOutFileName = "invoice";
    public static final String PickListItemsGatheringOutFileName = "picklistitems_gathering";
    public static final String InventoryNotorietyOutFileName = "inventory_notoriety";
    public static final String InventoryDifferenceOutFileName = "inventory_difference";
    public static final String InventoryActOutFileName = "inventory_act";
    public static final String ProductSelectionAddressesOutFileName = "product_selection_addresses";

    /**
     * A full placeholder is this two-character prefix followed by a three-digit code, which gives
     * the five characters of paramNameLength; for example, the prefix plus AffiliateTitleParam
     * "001" is 2 + 3 = 5 characters long.
     */
    public static final String paramPref = "ЪЪ";
    /**
     * Must stay equal to the prefix length plus the code length; changing either one without the
     * other breaks that sum.
     */
    public static final int paramNameLength = 5;

    //Заголовки
    public static final String AffiliateTitleParam = "001";
    public static final String WarehouseTitleParam = "002";
    public static final String WarehouseAddressTitleParam = "016";
    public static final String StorageAreaTitleParam = "003";
    public static final String DocOrderCodeTitleParam = "004";
    public static final String DocOrderCreateDateTitleParam = "009";
    public static final String CounterpartyTitleParam = "005";
    public static final String InvoiceCodeTitleParam = "006";
    public static final String InvoiceDateTitleParam = "007";
    public static final String RecipientNameTitleParam = "013";
    public static final String ShipAddressTitleParam = "014";
    public static final String RouteTitleParam = "015";

    //Поля
    //код зоны хранения либо склада
    public static final String WarehouseCodeValueParam = "104";
    public static final String StorageAreaCodeValueParam = "105";
    public static final String StoragePlaceCodeValueParam = "106";
    public static final String StoragePlaceTypeCodeValueParam = "107";
    public static final String StoragePlaceRowValueParam = "108";
    public static final String StoragePlaceBlockValueParam = "109";
    public static final String StoragePlaceLevelValueParam = "110";
    public static final String StoragePlacePlaceValueParam = "111";
    public static final String StoragePlaceSideValueParam = "112";
    public static final String StoragePlaceRoutePriorityValueParam = "113";
    public static final String StoragePlacePlacingPriorityValueParam = "114";
    public static final String StoragePlaceTypeWidthValueParam = "115";
    public static final String StoragePlaceTypeHeightValueParam = "116";
    public static final String StoragePlaceTypeLengthValueParam = "117";
    public static final String StoragePlaceTypeWeightValueParam = "118";
    public static final String StoragePlaceTypeTypeValueParam = "119";
    public static final String StoragePlaceBlockedInValueParam = "120";
    public static final String StoragePlaceBlockedOutValueParam = "123";
    public static final String StoragePlaceNotUsedValueParam = "124";
    public static final String StoragePlaceEquipmentUsedValueParam = "121";
    public static final String StoragePlaceStorageTypeValueParam = "122";
    public static final String LastChangeDTValueParam = "199";

    //Строки
    public static final String ProductTableParamFirstChar = "2";
    public static final String ProductRowNumberValueParam = "201";
    public static final String ProductArticleNumberValueParam = "202";
    public static final String ProductNameValueParam = "203";
    public static final String ProductUnitValueParam = "204";
    public static final String ProductQuantityValueParam = "205";
    public static final String ProductQualityValueParam = "206";

    public static final String ProductBatchValueParam = "207";
    public static final String ProductManufactureDateValueParam = "208";
    public static final String ProductExpirationDateValueParam = "209";

    //параметры таблицы продкут селекшн адреса
    public static final String ProductSelectionAddressMinThresholdValueParam = "251";
    public static final String ProductSelectionAddressMaxThresholdValueParam = "252";
    public static final String ProductSelectionAddressSelectionAddressClassValueParam = "253";
    public static final String ProductSelectionAddressDynamicCalcMaxThresholdValueParam = "254";
    public static final String ProductSelectionAddressPivotAddressValueParam = "255";


    /**
     * Every tare row code below begins with "3", matching this constant.
     */
    public static final String TareTableParamFirstChar = "3";
    public static final String TareRowNumberValueParam = "301";
    public static final String TareArticleNumberValueParam = "302";
    public static final String TareNameValueParam = "303";
    public static final String TareQuantityValueParam = "304";
    public static final String TareQualityValueParam = "305";
    public static final String TareOrderQuantityValueParam = "306";
    public static final String TareForSelectionQuantityValueParam = "307";
    public static final String TareSelectedQuantityValueParam = "308";
    public static final String TareEntityToValueParam = "309";

    /**
     * The pick list item codes form a group of their own, starting with "4".
     */
    public static final String PickListItemAreaValueParam = "401";
    public static final String PickListItemPlaceValueParam = "402";
    public static final String PickListItemEntityFromValueParam = "403";
    public static final String PickListItemEntityToValueParam = "404";
    public static final String PickListItemFinishQuantityValueParam = "405";



    //параметры таблицы итогов
    public static final String TotalTableParamFirstChar = "5";
    public static final String WeightSumTitleParam = "508";
    public static final String WeightSumWeightProductTitleParam = "510";
    public static final String WeightSumQuantityProductTitleParam = "511";
    public static final String SumQuantityProductTitleParam = "512";



    /**
     * Zero-based column positions for a storage places import sheet, contiguous from 0 to 19. They
     * follow the declaration order of the field codes above, without the place type code "107" and
     * the last change time "199"; for example, the blocked-out column is 16 and the not-used
     * column is 17, just as "123" and "124" come before "121" and "122". Inserting a column shifts
     * every later index.
     */
    public static final int ImportStoragePlacesWarehouseCodeColIndex = 0;
    public static final int ImportStoragePlacesStorageAreaCodeColIndex = 1;
    public static final int ImportStoragePlacesStoragePlaceCodeColIndex = 2;
    public static final int ImportStoragePlacesStoragePlaceRowColIndex = 3;
    public static final int ImportStoragePlacesStoragePlaceBlockColIndex = 4;
    public static final int ImportStoragePlacesStoragePlaceLevelColIndex = 5;
    public static final int ImportStoragePlacesStoragePlacePlaceColIndex = 6;
    public static final int ImportStoragePlacesStoragePlaceSideColIndex = 7;
    public static final int ImportStoragePlacesStoragePlaceRoutePriorityColIndex = 8;
    public static final int ImportStoragePlacesStoragePlacePlacingPriorityColIndex = 9;
    public static final int ImportStoragePlacesStoragePlaceTypeWidthColIndex = 10;
    public static final int ImportStoragePlacesStoragePlaceTypeHeightColIndex = 11;
    public static final int ImportStoragePlacesStoragePlaceTypeLengthColIndex = 12;
    public static final int ImportStoragePlacesStoragePlaceTypeWeightColIndex = 13;
    public static final int ImportStoragePlacesStoragePlaceTypeColIndex = 14;
    public static final int ImportStoragePlacesStoragePlaceBlockedInColIndex = 15;
    public static final int ImportStoragePlacesStoragePlaceBlockedOutColIndex = 16;
    public static final int ImportStoragePlacesStoragePlaceNotUsedColIndex = 17;
    public static final int ImportStoragePlacesStoragePlaceEquipmentUsedColIndex = 18;
    public static final int ImportStoragePlacesStoragePlaceStorageTypeColIndex = 19;

    /**
     * Boolean flags are written as the single letters "Y" and "N" rather than true and false.
     */
    public static final String TRUE_VALUE = "Y";
    public static final String FALSE_VALUE = "N";
}
