/*
 * Represents one product as a mutable bean whose fields Jackson maps to snake_case JSON keys, with
 * child lists of series, EANs, weight EANs, packings and two kinds of storage address. The copy
 * constructor and copyFrom share the single referenced objects with the source, but rebuild each
 * child list element by element through the element types' own copy constructors. validate
 * inspects annotated fields by reflection and collects messages in a ValidationResult. The other
 * helpers compute values on demand: a unit weight and a full-pack quantity or weight from the
 * packings, tolerance bounds from this product's or its group's percentages, a volume from the
 * item volume, and warehouse-linking strings from the first address. The copy paths, equals and
 * hashCode each name the fields by hand, so a new field must be added to all four to keep copies
 * complete and equal objects hashing alike.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralderia.wms.common.model.validation.TranslationKey;
import com.ralderia.wms.common.model.validation.ValidNotEmptyString;
import com.ralderia.wms.common.model.validation.ValidNotNull;
import com.ralderia.wms.common.model.validation.ValidationResult;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Getters return the live internal lists and setters store the given list itself, so a caller that
 * edits a returned list changes this product. Selection state for the Selectable interface is held
 * separately from the product data and is not part of copying or equality.
 */
public class Product implements Selectable {

    public final static String METADATA_NAME="product";
    public final static String SET_PRODUCT_METADATA_NAME="set_product";
    public final static String PRODUCT_LINKING_GOODS_TO_WAREHOUSE_METADATA_NAME ="product_linking_goods_to_warehouse";

    public final static int CODE_MAX_LENGTH = 40;
    public final static int ARTICULE_NUMBER_MAX_LENGTH = 30;

    public final static int PRODUCT_STORAGE_PERIOD_DEFAULT = 0; // срок хранения по умолчанию
    public final static int PRODUCT_CONFIGURATION_PRIORITY_DEFAULT = 1; // приоритет настройки по умолчанию

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("article_number")
    private String articleNumber;

    /**
     * validate reports error.notempty for this field when it is null, empty or whitespace only.
     * Its JSON key is "name", not the field name.
     */
    @ValidNotEmptyString
    @TranslationKey("product.name")
    @JsonProperty("name")
    private String productName;

    /**
     * validate reports error.notnull for this field when it is null. No JSON key is declared on it
     * here.
     */
    @ValidNotNull
    @TranslationKey("product.unit")
    private Unit unit;

    /**
     * Besides being copied and compared, the group supplies fallback tolerance percentages to
     * getValueMinusDelta and getValuePlusDelta when this product's own percentages are null.
     */
    @JsonProperty("group")
    private ProductGroup productGroup;

    @JsonProperty("nomenclature_kind")
    private NomenclatureKind nomenclatureKind;

    @JsonProperty("nomenclature_group")
    private NomenclatureGroup nomenclatureGroup;

    @JsonProperty("packing_kind")
    private PackingKind packingKind;

    /**
     * Nullable: null and 0 are different values for equals, and neither constructor fills in a
     * default.
     */
    @JsonProperty("storage_period")
    private Integer storagePeriod;

    @JsonProperty("configuration_priority")
    private Integer configurationPriority;

    /**
     * Primitive flags start as false, and a JSON document that omits the key leaves them false.
     */
    @JsonProperty("party_accounting")
    private boolean partyAccounting;

    @JsonProperty("produced")
    private boolean produced;

    @JsonProperty("type")
    private String productTypeCode;

    @JsonProperty("comment")
    private String comment;

    @JsonProperty("status")
    private ProductStatus status;

    @JsonProperty("spec")
    private ProductSpec spec;

    @JsonProperty("allow_disassemble")
    private Boolean allowDisassemble;

    @JsonProperty("with_dynamic_weight")
    private Boolean withDynamicWeight;

    @JsonProperty("prod_class")
    private String prodClass;

    /**
     * The no-arg constructor starts this and the other five child lists as empty lists. Setters
     * may still store null, and equals treats a null list like an empty one.
     */
    @JsonProperty("series")
    private List<Series> series;

    @JsonProperty("eans")
    private List<EAN> eans;

    @JsonProperty("weight_eans")
    private List<WeightEAN> weightEans;

    @JsonProperty("packings")
    private List<Packing> packings;

    /**
     * Kept out of JSON in both directions, but still copied and still part of equals and hashCode.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_edit")
    boolean safeToEdit; // если true, можно корректировать свойства номенклатуры

    @JsonProperty("safe_to_delete")
    boolean safeToDelete; // если true, можно удалять номенклатуру

    @JsonProperty("control_of_expiration_dates")
    private boolean controlOfExpirationDates;

    /**
     * Percentages, not absolute weights: the delta helpers take value × percent / 100. A null
     * value defers to the product group, a negative value removes the bound, and anything below
     * 0.001 means no tolerance.
     */
    @JsonProperty("permissible_additional_weight")
    private Double permissibleAdditionalWeight;

    @JsonProperty("permissible_missing_weight")
    private Double permissibleMissingWeight;

    @JsonProperty("storage_principle")
    private StoragePrinciple storagePrinciple;

    /**
     * The warehouse-linking getters read this list only when selectionAddresses is empty, except
     * getPivotAddressForLinkingGoodsToWarehouse, which reads only this list.
     */
    @JsonProperty("storage_pivot_addresses")
    private List<ProductStoragePivotAddress> storagePivotAddresses;

    /**
     * The warehouse-linking getters check this list first and use only its first element.
     */
    @JsonProperty("selection_addresses")
    private List<ProductSelectionAddress> selectionAddresses;

    /**
     * isActiveBoolean dereferences this field, so it must be set before that call.
     */
    @JsonProperty("active")
    private ActiveType active;

    /**
     * Five nullable groups follow, for item, subbox, box, layer and pallet, each keyed by its JSON
     * suffix. Apart from bundlingItemV, nothing in this class computes with them. They are only
     * copied, compared and hashed, and null means no value.
     */
    @JsonProperty("bundling_item_w_net")
    private Double bundlingItemWNet;

    @JsonProperty("bundling_item_l")
    private Double bundlingItemL;

    @JsonProperty("bundling_item_w")
    private Double bundlingItemW;

    @JsonProperty("bundling_item_h")
    private Double bundlingItemH;

    /**
     * getVolumeByValue uses this value as its per-unit factor. While it is null, every volume
     * comes out as 0.
     */
    @JsonProperty("bundling_item_v")
    private Double bundlingItemV;

    @JsonProperty("bundling_item_w_gross")
    private Double bundlingItemWGross;

    @JsonProperty("bundling_subbox_l")
    private Double bundlingSubboxL;

    @JsonProperty("bundling_subbox_w")
    private Double bundlingSubBoxW;

    @JsonProperty("bundling_subbox_h")
    private Double bundlingSubboxH;

    @JsonProperty("bundling_subbox_v")
    private Double bundlingSubboxV;

    @JsonProperty("bundling_subbox_w_gross")
    private Double bundlingSUbboxWGross;

    @JsonProperty("bundling_box_l")
    private Double bundlingBoxL;
    @JsonProperty("bundling_box_w")
    private Double bundlingBoxW;
    @JsonProperty("bundling_box_h")
    private Double bundlingBoxH;
    @JsonProperty("bundling_box_v")
    private Double bundlingBoxV;
    @JsonProperty("bundling_box_w_gross")
    private Double bundlingBoxWGross;

    @JsonProperty("bundling_layer_l")
    private Double bundlingLayerL;
    @JsonProperty("bundling_layer_w")
    private Double bundlingLayerW;
    @JsonProperty("bundling_layer_h")
    private Double bundlingLayerH;
    @JsonProperty("bundling_layer_v")
    private Double bundlingLayerV;
    @JsonProperty("bundling_layer_w_gross")
    private Double bundlingLayerWGross;

    @JsonProperty("bundling_pallet_l")
    private Double bundlingPalletL;
    @JsonProperty("bundling_pallet_w")
    private Double bundlingPalletW;
    @JsonProperty("bundling_pallet_h")
    private Double bundlingPalletH;
    @JsonProperty("bundling_pallet_v")
    private Double bundlingPalletV;
    @JsonProperty("bundling_pallet_w_gross")
    private Double bundlingPalletWGross;

    /**
     * Nullable like the bundling values. They are carried through copies and equality with no
     * computation here.
     */
    @JsonProperty("palletizing_subbox_standard")
    private Double palletizingSubboxStandard;
    @JsonProperty("palletizing_box_standard")
    private Double palletizingBoxStandard;
    @JsonProperty("palletizing_layer_standard")
    private Double palletizingLayerStandard;
    @JsonProperty("palletizing_pallet_standard")
    private Double palletizingPalletStandard;

    /**
     * Independent stored flags: nothing in this class sets them from the contents of
     * selectionAddresses, packings or eans, so they can disagree with the lists.
     */
    @JsonProperty("product_selection_address_exists")
    private boolean productSelectionAddressExists = false;

    @JsonProperty("product_packing_exists")
    private boolean productPackingExists = false;

    @JsonProperty("product_ean_exists")
    private boolean productEanExists = false;

    @JsonProperty("check_packing")
    private boolean checkPacking;

    /**
     * Read and written through the LocalDateTimeSerializer and LocalDateTimeDeserializer classes.
     * equals ignores it, so two products that differ only in change time are equal.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime; // время изменения

    /**
     * Not annotated, not copied by either copy path, and not compared by equals. A copy therefore
     * always starts unselected.
     */
    private boolean selected; // выбор при наличии чекбокса

    /**
     * Only the six child lists get initial values, so a fresh product can be passed straight to
     * the packing and address helpers without hitting null lists. Every scalar and reference field
     * stays null, false or 0, and the storage-period and priority default constants are not
     * applied.
     */
    public Product() {

        series = new ArrayList<Series>();
        eans = new ArrayList<EAN>();
        weightEans = new ArrayList<WeightEAN>();
        packings = new ArrayList<Packing>();
        storagePivotAddresses = new ArrayList<ProductStoragePivotAddress>();
        selectionAddresses = new ArrayList<ProductSelectionAddress>();
    }

    /**
     * Builds an independent copy for the list contents only. This constructor does not chain to
     * the no-arg one, so any list that is not copied below stays null.
     */
    public Product(Product src) {

        // With a null source, every field, the six lists included, is left null or false, which
        // differs from what the no-arg constructor produces.
        if (src == null) return;

        // The source id must be non-null on this path, because toString is called on it without a
        // check. Rebuilding through the string form yields a UUID equal to the source's.
        id = UUID.fromString(src.id.toString());
        code = src.code;
        articleNumber = src.articleNumber;
        productName = src.productName;
        // From here to the list section, every field is a plain assignment, so mutable referenced
        // objects such as the unit, group or spec end up shared between source and copy.
        unit = src.unit;
        productGroup = src.productGroup; // TODO надо делать копию
        nomenclatureKind = src.nomenclatureKind;
        nomenclatureGroup = src.nomenclatureGroup;
        packingKind = src.packingKind;
        productTypeCode = src.productTypeCode;
        storagePeriod = src.storagePeriod;
        configurationPriority = src.configurationPriority;
        partyAccounting = src.partyAccounting;
        produced = src.produced;
        status = src.status;
        comment = src.comment;
        allowDisassemble = src.allowDisassemble;
        prodClass = src.prodClass;
        spec = src.spec; // TODO надо делать копию
        controlOfExpirationDates = src.controlOfExpirationDates;
        permissibleAdditionalWeight = src.permissibleAdditionalWeight;
        permissibleMissingWeight = src.permissibleMissingWeight;
        storagePrinciple = src.storagePrinciple;
        withDynamicWeight = src.withDynamicWeight;
        deleted = src.deleted;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;
        changeTime = src.changeTime;
        active = src.active;
        productSelectionAddressExists = src.productSelectionAddressExists;
        productPackingExists = src.productPackingExists;
        productEanExists = src.productEanExists;
        checkPacking = src.checkPacking;
        bundlingItemWNet = src.bundlingItemWNet;
        bundlingItemL = src.bundlingItemL;
        bundlingItemW = src.bundlingItemW;
        bundlingItemH = src.bundlingItemH;
        bundlingItemV = src.bundlingItemV;
        bundlingItemWGross = src.bundlingItemWGross;

        bundlingSubboxL =src.bundlingSubboxL;
        bundlingSubBoxW = src.bundlingSubBoxW;
        bundlingSubboxH =src.bundlingSubboxH;
        bundlingSubboxV =src.bundlingSubboxV;
        bundlingSUbboxWGross =src.bundlingSUbboxWGross;

        bundlingBoxL=src.bundlingBoxL;
        bundlingBoxW=src.bundlingBoxW;
        bundlingBoxH=src.bundlingBoxH;
        bundlingBoxV=src.bundlingBoxV;
        bundlingBoxWGross=src.bundlingBoxWGross;

        bundlingLayerL= src.bundlingLayerL;
        bundlingLayerW= src.bundlingLayerW;
        bundlingLayerH= src.bundlingLayerH;
        bundlingLayerV= src.bundlingLayerV;
        bundlingLayerWGross= src.bundlingLayerWGross;

        bundlingPalletL = src.bundlingPalletL;
        bundlingPalletW = src.bundlingPalletW;
        bundlingPalletH = src.bundlingPalletH;
        bundlingPalletV = src.bundlingPalletV;
        bundlingPalletWGross = src.bundlingPalletWGross;


        palletizingSubboxStandard = src.palletizingSubboxStandard;
        palletizingBoxStandard = src.palletizingBoxStandard;
        palletizingLayerStandard= src.palletizingLayerStandard;
        palletizingPalletStandard = src.palletizingPalletStandard;

        // Each source list is rebuilt through the element's copy constructor, so later edits to
        // the copy's elements leave the source alone. A null source list leaves the matching field
        // null here.
        if (src.series != null) {
            series = new ArrayList<Series>();
            for (int i = 0; i < src.series.size(); i++) {
                Series s = new Series(src.series.get(i));
                series.add(s);
            }
        }

        if (src.eans != null) {
            eans = new ArrayList<EAN>();
            for(int i=0;i<src.eans.size();i++) {
                EAN e = new EAN(src.eans.get(i));
                eans.add(e);
            }
        }

        if (src.weightEans != null) {
            weightEans = new ArrayList<WeightEAN>();
            for(int i=0;i<src.weightEans.size();i++) {
                WeightEAN e = new WeightEAN(src.weightEans.get(i));
                weightEans.add(e);
            }
        }

        if (src.packings != null) {
            packings = new ArrayList<Packing>();
            for(int i=0;i<src.packings.size();i++) {
                Packing p = new Packing(src.packings.get(i));
                packings.add(p);
            }
        }

        if (src.storagePivotAddresses != null) {
            storagePivotAddresses = new ArrayList<ProductStoragePivotAddress>();
            for(int i=0;i<src.storagePivotAddresses.size();i++) {
                ProductStoragePivotAddress pa = new ProductStoragePivotAddress(src.storagePivotAddresses.get(i));
                storagePivotAddresses.add(pa);
            }
        }

        if (src.selectionAddresses != null) {
            selectionAddresses = new ArrayList<ProductSelectionAddress>();
            for(int i=0;i<src.selectionAddresses.size();i++) {
                ProductSelectionAddress sa = new ProductSelectionAddress(src.selectionAddresses.get(i));
                selectionAddresses.add(sa);
            }
        }

    }

    /**
     * Overwrites this object in place from src, which must be non-null. It keeps this object's
     * selected state. When src.id is null it keeps the current id. When a source list is null it
     * leaves this object's list untouched rather than clearing it. For example, with two EANs here
     * and src.eans null, both EANs remain after the call.
     */
    public void copyFrom(Product src) {
        // The guard here means a source without an id still copies every other field, unlike the
        // copy constructor.
        if (src.id != null ) {
            id = UUID.fromString(src.id.toString());
        }

        code = src.code;
        articleNumber = src.articleNumber;
        productName = src.productName;
        unit = src.unit;
        productGroup = src.productGroup; // TODO надо делать копию
        nomenclatureKind = src.nomenclatureKind;
        nomenclatureGroup = src.nomenclatureGroup;
        packingKind = src.packingKind;
        productTypeCode = src.productTypeCode;
        storagePeriod = src.storagePeriod;
        configurationPriority = src.configurationPriority;
        partyAccounting = src.partyAccounting;
        produced = src.produced;
        status = src.status;
        comment = src.comment;
        allowDisassemble = src.allowDisassemble;
        withDynamicWeight = src.withDynamicWeight;
        prodClass = src.prodClass;
        deleted = src.deleted;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;
        changeTime = src.changeTime;
        spec = src.spec; // TODO надо делать копию
        controlOfExpirationDates = src.controlOfExpirationDates;
        permissibleAdditionalWeight = src.permissibleAdditionalWeight;
        permissibleMissingWeight = src.permissibleMissingWeight;
        active = src.active;
        productSelectionAddressExists = src.productSelectionAddressExists;
        productPackingExists = src.productPackingExists;
        productEanExists = src.productEanExists;
        checkPacking = src.checkPacking;
        bundlingItemWNet = src.bundlingItemWNet;

        bundlingItemL = src.bundlingItemL;
        bundlingItemW = src.bundlingItemW;
        bundlingItemH = src.bundlingItemH;
        bundlingItemV = src.bundlingItemV;

        bundlingItemWGross = src.bundlingItemWGross;

        bundlingSubboxL =src.bundlingSubboxL;
        bundlingSubBoxW = src.bundlingSubBoxW;
        bundlingSubboxH =src.bundlingSubboxH;
        bundlingSubboxV =src.bundlingSubboxV;

        bundlingSUbboxWGross =src.bundlingSUbboxWGross;

        bundlingBoxL=src.bundlingBoxL;
        bundlingBoxW=src.bundlingBoxW;
        bundlingBoxH=src.bundlingBoxH;
        bundlingBoxV=src.bundlingBoxV;

        bundlingBoxWGross=src.bundlingBoxWGross;

        bundlingLayerL= src.bundlingLayerL;
        bundlingLayerW= src.bundlingLayerW;
        bundlingLayerH= src.bundlingLayerH;
        bundlingLayerV= src.bundlingLayerV;

        bundlingLayerWGross= src.bundlingLayerWGross;

        bundlingPalletL = src.bundlingPalletL;
        bundlingPalletW = src.bundlingPalletW;
        bundlingPalletH = src.bundlingPalletH;
        bundlingPalletV = src.bundlingPalletV;

        bundlingPalletWGross = src.bundlingPalletWGross;

        palletizingSubboxStandard = src.palletizingSubboxStandard;
        palletizingBoxStandard = src.palletizingBoxStandard;
        palletizingLayerStandard= src.palletizingLayerStandard;
        palletizingPalletStandard = src.palletizingPalletStandard;

        // storagePrinciple is assigned last among the scalars, but the order of these plain
        // assignments does not matter because none reads another.
        storagePrinciple = src.storagePrinciple;

        // The series, EAN, weight EAN, packing and both address lists are replaced with
        // element-by-element copies, not shared with the source.
        if (src.series != null) {
            series = new ArrayList<Series>();
            for (int i = 0; i < src.series.size(); i++) {
                Series s = new Series(src.series.get(i));
                series.add(s);
            }
        }

        if (src.eans != null) {
            eans = new ArrayList<EAN>();
            for (int i = 0; i < src.eans.size(); i++) {
                EAN e = new EAN(src.eans.get(i));
                eans.add(e);
            }
        }

        if (src.weightEans != null) {
            weightEans = new ArrayList<WeightEAN>();
            for(int i=0;i<src.weightEans.size();i++) {
                WeightEAN e = new WeightEAN(src.weightEans.get(i));
                weightEans.add(e);
            }
        }

        if (src.packings != null) {
            packings = new ArrayList<Packing>();
            for(int i=0;i<src.packings.size();i++) {
                Packing p = new Packing(src.packings.get(i));
                packings.add(p);
            }
        }

        if (src.storagePivotAddresses != null) {
            storagePivotAddresses = new ArrayList<ProductStoragePivotAddress>();
            for(int i=0;i<src.storagePivotAddresses.size();i++) {
                ProductStoragePivotAddress pa = new ProductStoragePivotAddress(src.storagePivotAddresses.get(i));
                storagePivotAddresses.add(pa);
            }
        }

        if (src.selectionAddresses != null) {
            selectionAddresses = new ArrayList<ProductSelectionAddress>();
            for(int i=0;i<src.selectionAddresses.size();i++) {
                ProductSelectionAddress sa = new ProductSelectionAddress(src.selectionAddresses.get(i));
                selectionAddresses.add(sa);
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

    public String getArticleNumber() {
        return articleNumber;
    }

    public void setArticleNumber(String articleNumber) {
        this.articleNumber = articleNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public String getProductTypeCode() {
        return productTypeCode;
    }

    public void setProductTypeCode(String productTypeCode) {
        this.productTypeCode = productTypeCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ProductSpec getSpec() {
        return spec;
    }

    public void setSpec(ProductSpec spec) {
        this.spec = spec;
    }

    public Boolean getAllowDisassemble() {
        return allowDisassemble;
    }

    public void setAllowDisassemble(Boolean allowDisassemble) {
        this.allowDisassemble = allowDisassemble;
    }

    public String getProdClass() {
        return prodClass;
    }

    public void setProdClass(String prodClass) {
        this.prodClass = prodClass;
    }

    public Integer getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(Integer storagePeriod) {
        this.storagePeriod = storagePeriod;
    }

    public Integer getConfigurationPriority() {
        return configurationPriority;
    }

    public void setConfigurationPriority(Integer configurationPriority) {
        this.configurationPriority = configurationPriority;
    }

    public boolean isPartyAccounting() {
        return partyAccounting;
    }

    public void setPartyAccounting(boolean partyAccounting) {
        this.partyAccounting = partyAccounting;
    }

    public boolean isProduced() {
        return produced;
    }

    public void setProduced(boolean produced) {
        this.produced = produced;
    }

    public ProductStatus getStatus() {
        return status;
    }

    public void setStatus(ProductStatus status) {
        this.status = status;
    }

    /**
     * The returned list is the internal one, so adding a series through it changes this product
     * and takes part in equals at once.
     */
    public List<Series> getSeries() {
        return series;
    }

    /**
     * Stores the caller's list without copying, and accepts null. Later edits to that list by the
     * caller show up here.
     */
    public void setSeries(List<Series> series) {
        this.series = series;
    }

    public List<EAN> getEans() {
        return eans;
    }

    public void setEans(List<EAN> eans) {
        this.eans = eans;
    }

    public List<WeightEAN> getWeightEans() { return weightEans; }

    public void setWeightEans(List<WeightEAN> weightEans) { this.weightEans = weightEans; }

    /**
     * The packing helpers below iterate this list directly, so a null set through this setter
     * makes them throw.
     */
    public List<Packing> getPackings() {
        return packings;
    }

    public void setPackings(List<Packing> packings) {
        this.packings = packings;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public NomenclatureKind getNomenclatureKind() {
        return nomenclatureKind;
    }

    public void setNomenclatureKind(NomenclatureKind nomenclatureKind) {
        this.nomenclatureKind = nomenclatureKind;
    }

    public NomenclatureGroup getNomenclatureGroup() {
        return nomenclatureGroup;
    }

    public void setNomenclatureGroup(NomenclatureGroup nomenclatureGroup) {
        this.nomenclatureGroup = nomenclatureGroup;
    }

    public PackingKind getPackingKind() {
        return packingKind;
    }

    public void setPackingKind(PackingKind packingKind) {
        this.packingKind = packingKind;
    }

    public boolean isControlOfExpirationDates() {
        return controlOfExpirationDates;
    }

    public void setControlOfExpirationDates(boolean controlOfExpirationDates) {
        this.controlOfExpirationDates = controlOfExpirationDates;
    }

    public Double getPermissibleAdditionalWeight() {
        return permissibleAdditionalWeight;
    }

    public void setPermissibleAdditionalWeight(Double permissibleAdditionalWeight) {
        this.permissibleAdditionalWeight = permissibleAdditionalWeight;
    }

    public Double getPermissibleMissingWeight() {
        return permissibleMissingWeight;
    }

    public void setPermissibleMissingWeight(Double permissibleMissingWeight) {
        this.permissibleMissingWeight = permissibleMissingWeight;
    }

    public StoragePrinciple getStoragePrinciple() {
        return storagePrinciple;
    }

    public void setStoragePrinciple(StoragePrinciple storagePrinciple) {
        this.storagePrinciple = storagePrinciple;
    }

    /**
     * Same live-list rule as getSeries. The warehouse-linking getters read element 0 of this list.
     */
    public List<ProductStoragePivotAddress> getStoragePivotAddresses() {
        return storagePivotAddresses;
    }

    public void setStoragePivotAddresses(List<ProductStoragePivotAddress> storagePivotAddresses) {
        this.storagePivotAddresses = storagePivotAddresses;
    }

    /**
     * Live internal list. An empty list here sends most warehouse-linking getters to the pivot
     * addresses instead.
     */
    public List<ProductSelectionAddress> getSelectionAddresses() {
        return selectionAddresses;
    }

    public void setSelectionAddresses(List<ProductSelectionAddress> selectionAddresses) {
        this.selectionAddresses = selectionAddresses;
    }

    public ActiveType getActive() { return active; }

    public void setActive(ActiveType active) {
        this.active = active;
    }

    /**
     * Kept out of JSON as a derived value. The result comes from ActiveType.asBoolean on the
     * current active field, which must not be null.
     */
    @JsonIgnore
    public Boolean isActiveBoolean() {
        return active.asBoolean();
    }

    public Boolean getWithDynamicWeight() {
        return withDynamicWeight;
    }

    public void setWithDynamicWeight(Boolean withDynamicWeight) {
        this.withDynamicWeight = withDynamicWeight;
    }

    public boolean isProductSelectionAddressExists() {
        return productSelectionAddressExists;
    }

    public void setProductSelectionAddressExists(boolean productSelectionAddressExists) {
        this.productSelectionAddressExists = productSelectionAddressExists;
    }

    public boolean isProductPackingExists() {
        return productPackingExists;
    }

    public void setProductPackingExists(boolean productPackingExists) {
        this.productPackingExists = productPackingExists;
    }

    public boolean isProductEanExists() {
        return productEanExists;
    }

    public void setProductEanExists(boolean productEanExists) {
        this.productEanExists = productEanExists;
    }

    public Double getBundlingItemWNet() {
        return bundlingItemWNet;
    }

    public void setBundlingItemWNet(Double bundlingItemWNet) {
        this.bundlingItemWNet = bundlingItemWNet;
    }

    public Double getBundlingItemL() {
        return bundlingItemL;
    }

    public void setBundlingItemL(Double bundlingItemL) {
        this.bundlingItemL = bundlingItemL;
    }

    public Double getBundlingItemW() {
        return bundlingItemW;
    }

    public void setBundlingItemW(Double bundlingItemW) {
        this.bundlingItemW = bundlingItemW;
    }

    public Double getBundlingItemH() {
        return bundlingItemH;
    }

    public void setBundlingItemH(Double bundlingItemH) {
        this.bundlingItemH = bundlingItemH;
    }

    public Double getBundlingItemV() {
        return bundlingItemV;
    }

    public void setBundlingItemV(Double bundlingItemV) {
        this.bundlingItemV = bundlingItemV;
    }

    public Double getBundlingItemWGross() {
        return bundlingItemWGross;
    }

    public void setBundlingItemWGross(Double bundlingItemWGross) {
        this.bundlingItemWGross = bundlingItemWGross;
    }

    public Double getBundlingSubboxL() {
        return bundlingSubboxL;
    }

    public void setBundlingSubboxL(Double bundlingSubboxL) {
        this.bundlingSubboxL = bundlingSubboxL;
    }

    public Double getBundlingSubBoxW() {
        return bundlingSubBoxW;
    }

    public void setBundlingSubBoxW(Double bundlingSubBoxW) {
        this.bundlingSubBoxW = bundlingSubBoxW;
    }

    public Double getBundlingSubboxH() {
        return bundlingSubboxH;
    }

    public void setBundlingSubboxH(Double bundlingSubboxH) {
        this.bundlingSubboxH = bundlingSubboxH;
    }

    public Double getBundlingSubboxV() {
        return bundlingSubboxV;
    }

    public void setBundlingSubboxV(Double bundlingSubboxV) {
        this.bundlingSubboxV = bundlingSubboxV;
    }

    public Double getBundlingSUbboxWGross() {
        return bundlingSUbboxWGross;
    }

    public void setBundlingSUbboxWGross(Double bundlingSUbboxWGross) {
        this.bundlingSUbboxWGross = bundlingSUbboxWGross;
    }

    public Double getBundlingBoxL() {
        return bundlingBoxL;
    }

    public void setBundlingBoxL(Double bundlingBoxL) {
        this.bundlingBoxL = bundlingBoxL;
    }

    public Double getBundlingBoxW() {
        return bundlingBoxW;
    }

    public void setBundlingBoxW(Double bundlingBoxW) {
        this.bundlingBoxW = bundlingBoxW;
    }

    public Double getBundlingBoxH() {
        return bundlingBoxH;
    }

    public void setBundlingBoxH(Double bundlingBoxH) {
        this.bundlingBoxH = bundlingBoxH;
    }

    public Double getBundlingBoxV() {
        return bundlingBoxV;
    }

    public void setBundlingBoxV(Double bundlingBoxV) {
        this.bundlingBoxV = bundlingBoxV;
    }

    public Double getBundlingBoxWGross() {
        return bundlingBoxWGross;
    }

    public void setBundlingBoxWGross(Double bundlingBoxWGross) {
        this.bundlingBoxWGross = bundlingBoxWGross;
    }

    public Double getBundlingLayerL() {
        return bundlingLayerL;
    }

    public void setBundlingLayerL(Double bundlingLayerL) {
        this.bundlingLayerL = bundlingLayerL;
    }

    public Double getBundlingLayerW() {
        return bundlingLayerW;
    }

    public void setBundlingLayerW(Double bundlingLayerW) {
        this.bundlingLayerW = bundlingLayerW;
    }

    public Double getBundlingLayerH() {
        return bundlingLayerH;
    }

    public void setBundlingLayerH(Double bundlingLayerH) {
        this.bundlingLayerH = bundlingLayerH;
    }

    public Double getBundlingLayerV() {
        return bundlingLayerV;
    }

    public void setBundlingLayerV(Double bundlingLayerV) {
        this.bundlingLayerV = bundlingLayerV;
    }

    public Double getBundlingLayerWGross() {
        return bundlingLayerWGross;
    }

    public void setBundlingLayerWGross(Double bundlingLayerWGross) {
        this.bundlingLayerWGross = bundlingLayerWGross;
    }

    public Double getBundlingPalletL() {
        return bundlingPalletL;
    }

    public void setBundlingPalletL(Double bundlingPalletL) {
        this.bundlingPalletL = bundlingPalletL;
    }

    public Double getBundlingPalletW() {
        return bundlingPalletW;
    }

    public void setBundlingPalletW(Double bundlingPalletW) {
        this.bundlingPalletW = bundlingPalletW;
    }

    public Double getBundlingPalletH() {
        return bundlingPalletH;
    }

    public void setBundlingPalletH(Double bundlingPalletH) {
        this.bundlingPalletH = bundlingPalletH;
    }

    public Double getBundlingPalletV() {
        return bundlingPalletV;
    }

    public void setBundlingPalletV(Double bundlingPalletV) {
        this.bundlingPalletV = bundlingPalletV;
    }

    public Double getBundlingPalletWGross() {
        return bundlingPalletWGross;
    }

    public void setBundlingPalletWGross(Double bundlingPalletWGross) {
        this.bundlingPalletWGross = bundlingPalletWGross;
    }

    public Double getPalletizingSubboxStandard() {
        return palletizingSubboxStandard;
    }

    public void setPalletizingSubboxStandard(Double palletizingSubboxStandard) {
        this.palletizingSubboxStandard = palletizingSubboxStandard;
    }

    public Double getPalletizingBoxStandard() {
        return palletizingBoxStandard;
    }

    public void setPalletizingBoxStandard(Double palletizingBoxStandard) {
        this.palletizingBoxStandard = palletizingBoxStandard;
    }

    public Double getPalletizingLayerStandard() {
        return palletizingLayerStandard;
    }

    public void setPalletizingLayerStandard(Double palletizingLayerStandard) {
        this.palletizingLayerStandard = palletizingLayerStandard;
    }

    public Double getPalletizingPalletStandard() {
        return palletizingPalletStandard;
    }

    public void setPalletizingPalletStandard(Double palletizingPalletStandard) {
        this.palletizingPalletStandard = palletizingPalletStandard;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Plain stored flag. This class only copies, compares and hashes it.
     */
    public boolean isCheckPacking() {
        return checkPacking;
    }

    public void setCheckPacking(boolean checkPacking) {
        this.checkPacking=checkPacking;
    }


    /**
     * Проверка объекта локальной валидацией. Возвращает сформированные сообщения об ошибках
     */
    public ValidationResult validate() throws IllegalAccessException {
        // Messages collect into a fresh result on each call, so repeated calls do not accumulate.
        // In this class only productName and unit carry the annotations. A product with a null
        // unit and a name of "  " gets two entries: error.notnull for unit and error.notempty for
        // productName. Entry order follows getDeclaredFields, whose order the JVM does not
        // guarantee.
        ValidationResult res = new ValidationResult();
        // getDeclaredFields lists only the fields declared on the runtime class itself, not
        // inherited ones, and field.get runs without setAccessible.
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ValidNotNull.class)) {
                // Если поле должно быть непустым
                if (field.get(this) == null) {
                    res.addField(field, "error.notnull");
                }
            }
            // This check is independent of the one above, so a field carrying both annotations and
            // holding null would get both messages.
            if (field.isAnnotationPresent(ValidNotEmptyString.class)) {
                // Если поле должно быть непустым
                if (field.get(this) == null || field.get(this).toString().isBlank()) {
                    res.addField(field, "error.notempty");
                }
            }
        }
        return res;
    }


    /**
     * Returns the weight of the first packing, in list order, whose type is present and whose type
     * number converts through intValue to 1. It returns null when no packing matches or when the
     * matching packing's weight is itself null. Kept out of JSON as a derived value.
     */
    @JsonIgnore
    public Double getWeightForOneProduct() {

        // The packings list must be non-null. An empty list simply falls through to null.
        for (Packing p : getPackings()) {
            if (p.getPackingType() != null && p.getPackingType().getNumber() != null &&
                    p.getPackingType().getNumber().intValue() == 1) {
                return p.getWeight();
            }
        }

        return null;
    }

    /*
    возвращает количество товара для формирования целой упаковки товара или короба
     */
    @JsonIgnore
    public Double getFullEntityQuantity() {
        for (Packing p : getPackings()) {
            if (p.isMaxPack()) {  // полная упаковка или короб
                return p.getQuantity();
            }
        }

        return null;
    }

    /*
    возвращает вес для формирования целой упаковки товара или короба
     */
    @JsonIgnore
    public Double getFullEntityWeight() {
        for (Packing p : getPackings()) {
            if (p.isMaxPack()) {  // полная упаковка или короб
                return p.getWeight();
            }
        }

        return null;
    }

    /*
    уменьшает значение на величину допустимого недовеса
     */
    @JsonIgnore
    public Double getValueMinusDelta(Double value) {
        Double permissibleDelta = permissibleMissingWeight;

        // The group is consulted only when this product's own percentage is null. A product value
        // of 0 is kept and leads to the no-tolerance branch below, not to the group.
        if (permissibleDelta == null) {
            if (productGroup == null) {
                return value;
            }
            permissibleDelta = productGroup.getPermissibleMissingWeight();
            if (permissibleDelta == null) {
                return value;
            }
        }


        // A negative percentage returns Double.MIN_VALUE, the smallest positive double rather than
        // the most negative one, so the lower bound sits at almost zero whatever value is.
        if (permissibleDelta < 0.0) {
            return Double.MIN_VALUE;
        }

        // Percentages under 0.001, including 0, are treated as no tolerance and leave value as it
        // is.
        if (permissibleDelta < 0.001) {
            return value;
        }

        // Example: value 200 with 2.5 percent gives delta 200 × 2.5 / 100 = 5 and a result of 195.
        // Value must be non-null here, because the arithmetic unboxes it.
        Double delta = (value * permissibleDelta) / 100;

        return value - delta;
    }

    /**
     * Volume of the given quantity (or weight, for weighed products) at the item volume. A missing
     * value or item volume counts as no volume.
     */
    @JsonIgnore
    public double getVolumeByValue(Double value) {
        if (value == null || bundlingItemV == null) {
            return 0;
        }
        // Example: value 12 with bundlingItemV 0.05 gives 0.6.
        return value * bundlingItemV;
    }

    /*
    увеличивает значение на величину допустимого перевеса
     */
    @JsonIgnore
    public Double getValuePlusDelta(Double value) {
        Double permissibleDelta = permissibleAdditionalWeight;

        // Fallback order is the same as for the missing weight: this product's percentage, then
        // the group's, then value unchanged.
        if (permissibleDelta == null) {
            if (productGroup == null) {
                return value;
            }
            permissibleDelta = productGroup.getPermissibleAdditionalWeight();
            if (permissibleDelta == null) {
                return value;
            }
        }
        // A negative percentage returns Double.MAX_VALUE, so any finite value stays within this
        // upper bound.
        if (permissibleDelta < 0.0) {
            return Double.MAX_VALUE;
        }

        if (permissibleDelta < 0.001) {
            return value;
        }

        // Example: value 200 with 2.5 percent gives delta 5, so the result is 205 plus
        // DoubleFormat.e. As in the lower bound, value must be non-null here.
        Double delta = (value * permissibleDelta) / 100;

        // The extra DoubleFormat.e keeps a weight exactly at the limit from failing a comparison
        // because of floating-point rounding in the percentage arithmetic.
        return value + delta + DoubleFormat.e; // увеличиваем с запасом
    }

    /**
     * Both lists must be non-null, and the chosen address must have a warehouse. Null comes back
     * when both lists are empty or when the chosen warehouse has no affiliate.
     */
    @JsonIgnore
    public String getAffiliateForLinkingGoodsToWarehouse() {
        if (selectionAddresses.size() == 0 && storagePivotAddresses.size() == 0) return null;

        // Once selectionAddresses is non-empty it decides the result alone. A null affiliate there
        // returns null without consulting the pivot addresses.
        if (selectionAddresses.size() > 0) {
            if (selectionAddresses.get(0).getWarehouse().getAffiliate() != null) {
                return selectionAddresses.get(0).getWarehouse().getAffiliate().toString();
            }
        } else {
            if (storagePivotAddresses.get(0).getWarehouse().getAffiliate() != null) {
                return storagePivotAddresses.get(0).getWarehouse().getAffiliate().toString();
            }
        }
        return null;
    }

    /**
     * Same address choice as the affiliate getter, but it returns the warehouse's toString with no
     * null check on the warehouse.
     */
    @JsonIgnore
    public String getWarehouseForLinkingGoodsToWarehouse() {
        if (selectionAddresses.size() == 0 && storagePivotAddresses.size() == 0) return null;

        if (selectionAddresses.size() > 0) {
            return selectionAddresses.get(0).getWarehouse().toString();
        } else {
            return storagePivotAddresses.get(0).getWarehouse().toString();
        }
    }

    /**
     * Picks the first selection address, or else the first pivot address. It returns the toString
     * of that place's area, or null when the area is absent. The place itself must be non-null.
     */
    @JsonIgnore
    public String getStorageAreaForLinkingGoodsToWarehouse() {
        if (selectionAddresses.size() == 0 && storagePivotAddresses.size() == 0) return null;

        // As with the affiliate, a non-empty selection list never falls back to the pivot list,
        // even when its area is null.
        if (selectionAddresses.size() > 0) {
            if (selectionAddresses.get(0).getPlace().getArea() != null) {
                return selectionAddresses.get(0).getPlace().getArea().toString();
            }
        } else {
            if (storagePivotAddresses.get(0).getPlace().getArea() != null) {
                return storagePivotAddresses.get(0).getPlace().getArea().toString();
            }
        }
        return null;
    }

    /**
     * Reads only selectionAddresses, with no fallback. For a product with pivot addresses alone it
     * returns null.
     */
    @JsonIgnore
    public String getStoragePlaceForLinkingGoodsToWarehouse() {
        if (selectionAddresses.size() == 0) return null;
        return selectionAddresses.get(0).getPlace().toString();
    }
    /**
     * Reads only storagePivotAddresses. It is the counterpart of the place getter above, and each
     * looks at a different list.
     */
    @JsonIgnore
    public String getPivotAddressForLinkingGoodsToWarehouse() {
        if (storagePivotAddresses.size() == 0) return null;
        return storagePivotAddresses.get(0).getPlace().toString();
    }
    /**
     * Same selection-first choice as the area getter, applied to the place's spType. A null spType
     * on the chosen address gives null.
     */
    @JsonIgnore
    public String getSPTypeForLinkingGoodsToWarehouse() {
        if (selectionAddresses.size() == 0 && storagePivotAddresses.size() == 0) return null;

        if (selectionAddresses.size() > 0) {
            if (selectionAddresses.get(0).getPlace().getSpType() != null) {
                return selectionAddresses.get(0).getPlace().getSpType().toString();
            }
        } else {
            if (storagePivotAddresses.get(0).getPlace().getSpType() != null) {
                return storagePivotAddresses.get(0).getPlace().getSpType().toString();
            }
        }
        return null;
    }

    /**
     * Yields the product name alone, so two distinct products with the same name print
     * identically.
     */
    @Override
    public String toString() {
        return productName;
    }

    /**
     * Scalars are compared first and the six child lists after, so cheap mismatches return before
     * any list matching runs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass is never equal to a plain Product,
        // and the reverse also holds.
        if (o == null || getClass() != o.getClass()) return false;
        Product product = (Product) o;

        // For code, articleNumber, productName, comment and prodClass, null, "" and "  " all count
        // as equal to each other, while "a" and "a " still differ. Doubles go through
        // Double.equals, so 0.0 and -0.0 differ and NaN equals NaN. changeTime and selected are
        // left out.
        boolean res = (
                Objects.equals(id, product.id) &&
                        (
                                (StringUtils.isBlank(code) && StringUtils.isBlank(product.code)) ||
                                        Objects.equals(code, product.code)
                        ) &&
                        (
                                (StringUtils.isBlank(articleNumber) && StringUtils.isBlank(product.articleNumber)) ||
                                        Objects.equals(articleNumber, product.articleNumber)
                        ) &&
                        (
                                (StringUtils.isBlank(productName) && StringUtils.isBlank(product.productName)) ||
                                        Objects.equals(productName, product.productName)
                        ) &&
                        Objects.equals(unit, product.unit) &&
                        Objects.equals(productGroup, product.productGroup) &&
                        Objects.equals(productTypeCode, product.productTypeCode) &&

                        Objects.equals(nomenclatureKind, product.nomenclatureKind) &&
                        Objects.equals(nomenclatureGroup, product.nomenclatureGroup) &&
                        Objects.equals(packingKind, product.packingKind) &&
                        (
                                (StringUtils.isBlank(comment) && StringUtils.isBlank(product.comment)) ||
                                        Objects.equals(comment, product.comment)
                        ) &&
                        Objects.equals(spec, product.spec) &&
                        Objects.equals(configurationPriority, product.configurationPriority) &&
                        Objects.equals(storagePeriod, product.storagePeriod) &&
                        partyAccounting == product.partyAccounting &&
                        produced == product.produced &&
                        Objects.equals(status, product.status) &&
                        Objects.equals(allowDisassemble, product.allowDisassemble) &&
                        (
                                (StringUtils.isBlank(prodClass) && StringUtils.isBlank(product.prodClass)) ||
                                        Objects.equals(prodClass, product.prodClass)
                        ) &&
                        deleted == product.deleted &&
                        safeToEdit == product.safeToEdit &&
                        safeToDelete == product.safeToDelete &&
                        controlOfExpirationDates == product.controlOfExpirationDates &&
                        Objects.equals(withDynamicWeight, product.withDynamicWeight) &&
                        Objects.equals(permissibleAdditionalWeight, product.permissibleAdditionalWeight) &&
                        Objects.equals(permissibleMissingWeight, product.permissibleMissingWeight) &&
                        Objects.equals(storagePrinciple, product.storagePrinciple) &&
                        Objects.equals(active, product.active) &&
                        productSelectionAddressExists == product.productSelectionAddressExists &&
                        productPackingExists == product.productPackingExists &&
                        productEanExists == product.productEanExists &&
                        checkPacking == product.checkPacking &&
                        Objects.equals(bundlingItemWNet, product.bundlingItemWNet) &&
                        Objects.equals(bundlingItemL, product.bundlingItemL) &&
                        Objects.equals(bundlingItemW, product.bundlingItemW) &&
                        Objects.equals(bundlingItemH, product.bundlingItemH) &&
                        Objects.equals(bundlingItemV, product.bundlingItemV) &&
                        Objects.equals(bundlingItemWGross, product.bundlingItemWGross) &&
                        Objects.equals(bundlingSubboxL, product.bundlingSubboxL) &&
                        Objects.equals(bundlingSubBoxW, product.bundlingSubBoxW) &&
                        Objects.equals(bundlingSubboxH, product.bundlingSubboxH) &&
                        Objects.equals(bundlingSubboxV, product.bundlingSubboxV) &&
                        Objects.equals(bundlingSUbboxWGross, product.bundlingSUbboxWGross) &&
                        Objects.equals(bundlingBoxL, product.bundlingBoxL) &&
                        Objects.equals(bundlingBoxW, product.bundlingBoxW) &&
                        Objects.equals(bundlingBoxH, product.bundlingBoxH) &&
                        Objects.equals(bundlingBoxV, product.bundlingBoxV) &&
                        Objects.equals(bundlingBoxWGross, product.bundlingBoxWGross) &&
                        Objects.equals(bundlingLayerL, product.bundlingLayerL) &&
                        Objects.equals(bundlingLayerW, product.bundlingLayerW) &&
                        Objects.equals(bundlingLayerH, product.bundlingLayerH) &&
                        Objects.equals(bundlingLayerV, product.bundlingLayerV) &&
                        Objects.equals(bundlingLayerWGross, product.bundlingLayerWGross) &&
                        Objects.equals(bundlingPalletL, product.bundlingPalletL) &&
                        Objects.equals(bundlingPalletW, product.bundlingPalletW) &&
                        Objects.equals(bundlingPalletH, product.bundlingPalletH) &&
                        Objects.equals(bundlingPalletV, product.bundlingPalletV) &&
                        Objects.equals(bundlingPalletWGross, product.bundlingPalletWGross) &&
                        Objects.equals(palletizingSubboxStandard, product.palletizingSubboxStandard) &&
                        Objects.equals(palletizingBoxStandard, product.palletizingBoxStandard) &&
                        Objects.equals(palletizingLayerStandard, product.palletizingLayerStandard) &&
                        Objects.equals(palletizingPalletStandard, product.palletizingPalletStandard)
        );

        // Lists are checked only after every scalar already matched.
        if (!res) {
            return res;
        }

        // For every list below, a null list on one side and an empty list on the other count as
        // equal. Lists of different sizes never match.
        if (series != null) {
            // Unequal sizes end the comparison at once. Once this block passes, either both sizes
            // are equal or this list is empty and the other side is null.
            if (product.series != null) {
                if (series.size() != product.series.size()) {
                    return false;
                }
            } else if (series.size() > 0) {
                return false;
            }

            // Order is ignored. Each element here takes one unmatched equal element there, and the
            // count must equal this list's size. The cost grows with the product of the two sizes.
            int matchesCount = 0;
            // The matched array is sized by this list but indexed by the other list's positions,
            // which holds only because the sizes match or this list is empty and the loop never
            // runs. Example: [A, A, B] against [A, B, B]. The first A takes index 0, the second A
            // finds nothing unmatched, and B takes index 1. The count is 2, not 3, so the result
            // is false.
            boolean[] matched = new boolean[series.size()];
            for (int i = 0; i < series.size(); i++) {
                for (int j = 0; j < product.series.size(); j++) {
                    if (!matched[j] && series.get(i).equals(product.series.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != series.size()) {
                return false;
            }
        } else if (product.series != null && product.series.size() != 0) {
            return false;
        }

        // Packings follow the same null-as-empty, size-first and unordered matching rules as
        // series.
        if (packings != null) {
            if (product.packings != null) {
                if (packings.size() != product.packings.size()) {
                    return false;
                }
            } else if (packings.size() > 0) {
                return false;
            }

            int matchesCount = 0;
            boolean[] matched = new boolean[packings.size()];
            for (int i = 0; i < packings.size(); i++) {
                for (int j = 0; j < product.packings.size(); j++) {
                    if (!matched[j] && packings.get(i).equals(product.packings.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != packings.size()) {
                return false;
            }
        } else if (product.packings != null && product.packings.size() != 0) {
            return false;
        }

        // EANs, weight EANs and both address lists are compared as series are.
        if (eans != null) {
            if (product.eans != null) {
                if (eans.size() != product.eans.size()) {
                    return false;
                }
            } else if (eans.size() > 0) {
                return false;
            }

            int matchesCount = 0;
            boolean[] matched = new boolean[eans.size()];
            for (int i = 0; i < eans.size(); i++) {
                for (int j = 0; j < product.eans.size(); j++) {
                    if (!matched[j] && eans.get(i).equals(product.eans.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != eans.size()) {
                return false;
            }
        } else if (product.eans != null && product.eans.size() != 0) {
            return false;
        }

        if (weightEans != null) {
            if (product.weightEans != null) {
                if (weightEans.size() != product.weightEans.size()) {
                    return false;
                }
            } else
                if (weightEans.size() > 0) {
                    return false;
            }

            int matchesCount = 0;
            boolean[] matched = new boolean[weightEans.size()];
            for (int i = 0; i < weightEans.size(); i++) {
                for (int j = 0; j < product.weightEans.size(); j++) {
                    if (!matched[j] && weightEans.get(i).equals(product.weightEans.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != weightEans.size()) {
                return false;
            }
        } else
            if (product.weightEans != null && product.weightEans.size() != 0) {
                return false;
        }

        if (storagePivotAddresses != null) {
            if (product.storagePivotAddresses != null) {
                if (storagePivotAddresses.size() != product.storagePivotAddresses.size()) {
                    return false;
                }
            } else if (storagePivotAddresses.size() > 0) {
                return false;
            }

            int matchesCount = 0;
            boolean[] matched = new boolean[storagePivotAddresses.size()];
            for (int i = 0; i < storagePivotAddresses.size(); i++) {
                for (int j = 0; j < product.storagePivotAddresses.size(); j++) {
                    if (!matched[j] && storagePivotAddresses.get(i).equals(product.storagePivotAddresses.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != storagePivotAddresses.size()) {
                return false;
            }
        } else if (product.storagePivotAddresses != null && product.storagePivotAddresses.size() != 0) {
            return false;
        }

        if (selectionAddresses != null) {
            if (product.selectionAddresses != null) {
                if (selectionAddresses.size() != product.selectionAddresses.size()) {
                    return false;
                }
            } else if (selectionAddresses.size() > 0) {
                return false;
            }

            int matchesCount = 0;
            boolean[] matched = new boolean[selectionAddresses.size()];
            for (int i = 0; i < selectionAddresses.size(); i++) {
                for (int j = 0; j < product.selectionAddresses.size(); j++) {
                    if (!matched[j] && selectionAddresses.get(i).equals(product.selectionAddresses.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != selectionAddresses.size()) {
                return false;
            }
        } else if (product.selectionAddresses != null && product.selectionAddresses.size() != 0) {
            return false;
        }

        // Reaching this point means every scalar and all six lists matched, so res is true here.
        return res;
    }

    /**
     * The hash covers the same fields as equals, without changeTime and selected; blank strings
     * hash as null and lists without regard to order, as equals compares them.
     */
    @Override
    public int hashCode() {
        // A field added to equals must be added here too, with the same blank-string or
        // unordered-list treatment. Otherwise equal products may hash to different values in
        // hash-based collections.
        return Objects.hash(
                id, blankToNull(code), blankToNull(articleNumber), blankToNull(productName), unit, productGroup, nomenclatureKind,
                nomenclatureGroup, packingKind, storagePeriod, configurationPriority, partyAccounting,
                produced, productTypeCode, blankToNull(comment), status, spec, allowDisassemble, blankToNull(prodClass),
                ListEqualsUtils.unorderedHash(series), ListEqualsUtils.unorderedHash(eans), ListEqualsUtils.unorderedHash(weightEans),
                ListEqualsUtils.unorderedHash(packings), ListEqualsUtils.unorderedHash(storagePivotAddresses), deleted, safeToEdit, safeToDelete,
                controlOfExpirationDates, permissibleAdditionalWeight,
                permissibleMissingWeight,storagePrinciple, withDynamicWeight, active, ListEqualsUtils.unorderedHash(selectionAddresses),
                bundlingItemWNet, bundlingItemL, bundlingItemW, bundlingItemH, bundlingItemV, bundlingItemWGross, bundlingSubboxL,
                bundlingSubBoxW, bundlingSubboxH, bundlingSubboxV, bundlingSUbboxWGross, bundlingBoxL,
                bundlingBoxW, bundlingBoxH, bundlingBoxV, bundlingBoxWGross,
                bundlingLayerL, bundlingLayerW, bundlingLayerH, bundlingLayerV, bundlingLayerWGross,
                bundlingPalletL, bundlingPalletW, bundlingPalletH, bundlingPalletV, bundlingPalletWGross,
                palletizingSubboxStandard, palletizingBoxStandard, palletizingLayerStandard, palletizingPalletStandard,
                productSelectionAddressExists, productPackingExists, productEanExists, checkPacking
        );
    }

    /**
     * Maps null, empty and whitespace-only strings to null, so they hash alike, just as equals
     * treats them as one value.
     */
    private static String blankToNull(String s) {
        return StringUtils.isBlank(s) ? null : s;
    }

    /**
     * Selection state for the Selectable interface. It does not affect copying, equals or
     * hashCode.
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
