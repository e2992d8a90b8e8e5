/*
 * Holds one warehouse document as a mutable bean that Jackson maps to and from JSON under
 * snake_case property names, with general, counterparty, linked-document, employee and
 * inventory-filter fields. A copy constructor rebuilds every nested list through the element
 * types' own copy constructors and shares all other references. Derived getters marked @JsonIgnore
 * join list contents into comma- or line-separated strings and pick a counterparty or recipient
 * according to the type id and operation type. equals and hashCode treat blank strings as absent
 * and compare lists regardless of order. A selected flag, invisible to JSON, equality and copying,
 * serves the Selectable interface.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The derived getters call size() on the inventory lists without a null check, so they need those
 * lists to be non-null. The no-arg constructor guarantees this; a setter given null or the copy
 * constructor given null does not. The selected flag is left out of JSON, equals, hashCode and the
 * copy constructor.
 */
public class DocOrder implements Selectable {
	/**
	 * Public string keys, one per document kind, select list or view. This class only declares
	 * them and attaches no behaviour to them.
	 */
	public static final String METADATA_INCOME_NAME = "docorder_income";
	public static final String METADATA_EXPENSE_NAME = "docorder_expense";
	public static final String METADATA_INVENTORY_NAME = "docorder_inventory";
	public static final String METADATA_WRITINGOFF_NAME = "docorder_writingoff";
	public static final String METADATA_ADDITION_NAME = "docorder_addition";
	public static final String METADATA_MOVING_NAME = "docorder_moving";
	public static final String METADATA_VIEW_NAME = "docorder_view";
	public static final String METADATA_ENTITIES_NAME = "docorder_entities";
	public static final String VIEW_METADATA_ENTITIES_NAME = "docorder_entities_view";
	public static final String METADATA_INCOME_SELECT_NAME = "docorder_select_income";
	public static final String METADATA_EXPENSE_SELECT_NAME = "docorder_select_expense";
	public static final String METADATA_REALIZATION_SELECT_NAME = "docorder_select_realization";
	public static final String METADATA_INVENTORY_SELECT_NAME = "docorder_select_inventory";
	public static final String METADATA_WRITINGOFF_SELECT_NAME = "docorder_select_writingoff";
	public static final String METADATA_ADDITION_SELECT_NAME = "docorder_select_addition";
	public static final String METADATA_INVENTORY_SELECT_ACTIVATION_NAME = "docorder_select_inventory_activation";

	/**
	 * Length bound for the document code, published as a constant. setCode stores whatever it
	 * receives, so the limit takes effect only where this constant is checked.
	 */
	public static final int CODE_MAX_LENGTH = 40;

	/**
	 * Compared first in equals and hashed first, but equals goes on to compare nearly every other
	 * field. Two objects with the same id and any other differing data are therefore not equal.
	 */
	@JsonProperty("id")
	private UUID id;
	@JsonProperty("type")
	private DocOrderType type;
	/**
	 * Compared against DocOrderType.OPERATION_TYPE_INCOME when choosing between supplier and
	 * customer. Any other value selects the customer.
	 */
	@JsonProperty("operation_type")
	private int operationType;
	/**
	 * equals and hashCode treat null and blank as the same value. getOrderCode and toString fall
	 * back to inventoryCode only when this is null, so a blank but non-null code still wins over
	 * inventoryCode.
	 */
	@JsonProperty("code")
	private String code;
	@JsonProperty("barcode")
	private String barcode;
	@JsonProperty("warehouse")
	private Warehouse warehouse;
	@JsonProperty("storage_area")
	private StorageArea storageArea;
	/**
	 * Besides JSON, this date is the second part of toString, formatted through
	 * DateTimeFormat.dateTimeFormatter.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("create_date")
	private LocalDateTime createDate;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("planned_date")
	private LocalDateTime plannedDate;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("next_planned_date")
	private LocalDateTime nextPlannedDate;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("finish_date")
	private LocalDateTime finishDate;
	@JsonProperty("owner")
	private Counterparty owner;
	@JsonProperty("customer")
	private Counterparty customer;
	@JsonProperty("supplier")
	private Counterparty supplier;
	@JsonProperty("partner")
	private Partner partner;
	@JsonProperty("status")
	private DocOrderStatus status;
	@JsonProperty("delivery_type")
	private DeliveryType deliveryType;
	@JsonProperty("quality")
	private Quality quality;
	@JsonProperty("region_type")
	private RegionType regionType;
	/**
	 * Primitive with an explicit false initializer. When the incoming JSON lacks "imported",
	 * Jackson leaves that initial value in place.
	 */
	@JsonProperty("imported")
	private boolean imported = false;
	@JsonProperty("comments")
	private String comments;
	@JsonProperty("item_of_expenditure")
	private String itemOfExpenditure;
	@JsonProperty("ship_address")
	private String shipAddress;
	@JsonProperty("counterparty_contract")
	private CounterpartyContract contract;
	/**
	 * The copy constructor rebuilds this list element by element. equals matches its elements
	 * without regard to order.
	 */
	@JsonProperty("items")
	private List<OrderItem> items;
	@JsonProperty("entities")
	private List<Entity> entities;
	@JsonProperty("tare")
	private List<OrderTare> tare;
	@JsonProperty("consignee")
	private Counterparty consignee;
	@JsonProperty("retail_warehouse")
	private RetailWarehouse retailWarehouse;
	@JsonProperty("sale_point")
	private SalePoint salePoint;
	@JsonProperty("static_route")
	private StaticRoute staticRoute;
	@JsonProperty("inner_warehouse")
	private Warehouse innerWarehouse;
	@JsonProperty("storage_area_to")
	private StorageArea storageAreaTo;
	/**
	 * Never read from or written to JSON, so an object built from JSON holds false here. The copy
	 * constructor still copies it, and equals and hashCode still compare it.
	 */
	@JsonIgnore
	private boolean deleted;

	/**
	 * These three flags are package-private rather than private, so code in the same package can
	 * set them directly. All three take part in equals and hashCode.
	 */
	@JsonProperty("safe_to_edit")
	boolean safeToEdit;
	@JsonProperty("safe_to_delete")
	boolean safeToDelete;
	@JsonProperty("active_invoice_exists")
	boolean activeInvoiceExists;

	/**
	 * Boxed and initialised to false, but setFictitiousGathering accepts null.
	 * isFictitiousGathering then returns null, so a caller that unboxes the result must handle
	 * that case.
	 */
	@JsonProperty("fictitious_gathering")
	private Boolean fictitiousGathering = false;

	/**
	 * Serialized to JSON, but the copy constructor does not copy it and equals and hashCode ignore
	 * it. Two orders that differ only in change time compare equal, and a copy starts with a null
	 * change time.
	 */
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonProperty("change_time")
	private LocalDateTime changeTime;

	@JsonProperty("doc_order_expense_code")
	private String docOrderExpenseCode; // номер связанной РН
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("doc_order_expense_create_date")
	private LocalDateTime docOrderExpenseCreateDate; // дата создания РН
	@JsonProperty("doc_order_income_status")
	private DocOrderStatus docOrderIncomeStatus; // статус РП
	@JsonProperty("doc_order_income_code")
	private String docOrderIncomeCode; // номер связанной РП
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonProperty("doc_order_income_create_date")
	private LocalDateTime docOrderIncomeCreateDate; // дата создания РП
	/**
	 * The three employee references are shared, not cloned, by the copy constructor. All three are
	 * compared in equals.
	 */
	@JsonProperty("created_employee")
	private Employee createdEmployee;
	@JsonProperty("canceled_employee")
	private Employee canceledEmployee;
	@JsonProperty("shipped_employee")
	private Employee shippedEmployee;

	/**
	 * Second source of a document code. getOrderCode and toString use it when code is null.
	 */
	@JsonProperty("inventory_code")
	private String inventoryCode;
	@JsonProperty("inventory_first_entry")
	private Boolean inventoryFirstEntry;
	@JsonProperty("inventory_invisible")
	private Boolean inventoryInvisible;
	@JsonProperty("inventory_area")
	private StorageArea inventoryArea;
	/**
	 * Each From/To bound is a boxed Integer, where null means the bound is absent. Each bound is
	 * copied and compared on its own, and nothing in this class checks that From does not exceed
	 * To.
	 */
	@JsonProperty("inventory_place_row_from")
	private Integer inventoryPlaceRowFrom;
	@JsonProperty("inventory_place_row_to")
	private Integer inventoryPlaceRowTo;
	@JsonProperty("inventory_place_block_from")
	private Integer inventoryPlaceBlockFrom;
	@JsonProperty("inventory_place_block_to")
	private Integer inventoryPlaceBlockTo;
	@JsonProperty("inventory_place_level_from")
	private Integer inventoryPlaceLevelFrom;
	@JsonProperty("inventory_place_level_to")
	private Integer inventoryPlaceLevelTo;
	@JsonProperty("inventory_place_place_from")
	private Integer inventoryPlacePlaceFrom;
	@JsonProperty("inventory_place_place_to")
	private Integer inventoryPlacePlaceTo;
	@JsonProperty("inventory_place_occupancy")
	private PlaceOccupancy inventoryPlaceOccupancy;
	/**
	 * Filled from JSON and compared in equals. getInventorySPTypeTypeIds never returns this field;
	 * it builds its result from inventorySPTypeTypes.
	 */
	@JsonProperty("inventory_sp_type_type_ids")
	private String inventorySPTypeTypeIds;

	@JsonProperty("inventory_sp_type_types")
	private List<SPTypeType> inventorySPTypeTypes;

	@JsonProperty("inventory_products")
	private List<InventoryProduct> inventoryProducts;

	/**
	 * Set by JSON or the setter and copied by the copy constructor, but ignored by equals and
	 * hashCode. getInventoryNomenclatureGroupIds derives its value from
	 * inventoryNomenclatureGroups instead, so the setter's value is not what the getter returns.
	 */
	@JsonProperty("inventory_nomenclature_group_ids")
	private String inventoryNomenclatureGroupIds;

	@JsonProperty("inventory_nomenclature_groups")
	private List<NomenclatureGroup> inventoryNomenclatureGroups;

	/**
	 * Like inventoryNomenclatureGroupIds: stored and copied, but the getter derives ids from
	 * inventoryPlaces, and equals and hashCode ignore this field.
	 */
	@JsonProperty("inventory_place_ids")
	private String inventoryPlaceIds;
	@JsonProperty("inventory_places")
	private List<StoragePlace> inventoryPlaces;

	@JsonProperty("inventory_write_off_code")
	private String inventoryWriteOffCode;
	@JsonProperty("inventory_adding_surplus_code")
	private String inventoryAddingSurplusCode;
	@JsonProperty("inventory_write_off_status")
	private InventoryConfirmationStatus inventoryWriteOffStatus;
	@JsonProperty("inventory_adding_surplus_status")
	private InventoryConfirmationStatus inventoryAddingSurplusStatus;

	/**
	 * Appears in JSON as "is_order". It is an int compared with == in equals, not a boolean.
	 */
	@JsonProperty("is_order")
	private int orderFlag;

	@JsonProperty("basis_doc_number")
	private String basisDocNumber;
	@JsonProperty("basis_doc_date")
	@JsonSerialize(using = LocalDateSerializer.class)
	@JsonDeserialize(using = LocalDateDeserializer.class)
	private LocalDate basisDocDate;
	@JsonProperty("doc_order_operation")
	private DocOrderOperation docOrderOperation;

    /**
     * Selection state for Selectable. Excluded from JSON, equals and hashCode, and not copied, so
     * a copied order starts unselected.
     */
    @JsonIgnore
	private boolean selected;

	/**
	 * Allocates all seven lists as empty ArrayLists. The derived getters call size() on the
	 * inventory lists directly, and this initialisation is what keeps them from failing on a fresh
	 * object.
	 */
	public DocOrder() {
		super();
		entities = new ArrayList<>();
		items = new ArrayList<>();
		tare = new ArrayList<>();
		inventorySPTypeTypes = new ArrayList<>();
		inventoryProducts = new ArrayList<>();
		inventoryNomenclatureGroups = new ArrayList<>();
		inventoryPlaces = new ArrayList<>();
	}

	/**
	 * Makes a copy that owns new list objects but shares every other reference with src.
	 */
	public DocOrder(DocOrder src) {
		super();
		// A null src leaves every list null rather than empty. Derived getters such as
		// getInventoryPlaceIds then throw NullPointerException on size() until the lists are set.
		if (src == null)
			return;

		// Single-valued fields are assigned by reference, so the copy and src share the same
		// Warehouse, Counterparty, Employee and other nested objects. changeTime and selected are
		// not copied.
		this.id = src.id;
		this.type = src.type;
		this.operationType = src.operationType;
		this.code = src.code;
		this.barcode = src.barcode;
		this.warehouse = src.warehouse;
		this.storageArea = src.storageArea;
		this.createDate = src.createDate;
		this.plannedDate = src.plannedDate;
		this.nextPlannedDate = src.nextPlannedDate;
		this.finishDate = src.finishDate;
		this.owner = src.owner;
		this.customer = src.customer;
		this.supplier = src.supplier;
		this.partner = src.partner;
		this.status = src.status;
		this.deliveryType = src.deliveryType;
		this.quality = src.quality;
		this.regionType = src.regionType;
		this.imported = src.imported;
		this.comments = src.comments;
		this.itemOfExpenditure = src.itemOfExpenditure;
		this.contract = src.contract;
		this.shipAddress = src.shipAddress;
		this.consignee = src.consignee;
		this.retailWarehouse = src.retailWarehouse;
		this.salePoint = src.salePoint;
		this.staticRoute = src.staticRoute;
		this.innerWarehouse = src.innerWarehouse;
		this.storageAreaTo = src.storageAreaTo;
		this.deleted = src.deleted;
		this.orderFlag = src.orderFlag;
		this.safeToEdit = src.safeToEdit;
		this.safeToDelete = src.safeToDelete;
		this.activeInvoiceExists = src.activeInvoiceExists;
		this.fictitiousGathering = src.fictitiousGathering;
		this.docOrderExpenseCode = src.docOrderExpenseCode;
		this.docOrderExpenseCreateDate = src.docOrderExpenseCreateDate;
		this.docOrderIncomeStatus = src.docOrderIncomeStatus;
		this.docOrderIncomeCode = src.docOrderIncomeCode;
		this.docOrderIncomeCreateDate = src.docOrderIncomeCreateDate;
		this.shippedEmployee = src.shippedEmployee;
		this.createdEmployee = src.createdEmployee;
		this.canceledEmployee = src.canceledEmployee;
		this.docOrderOperation = src.docOrderOperation;
		this.basisDocNumber = src.basisDocNumber;
		this.basisDocDate = src.basisDocDate;

		this.inventoryCode = src.inventoryCode;
		this.inventoryFirstEntry = src.inventoryFirstEntry;
		this.inventoryInvisible = src.inventoryInvisible;
		this.inventoryArea = src.inventoryArea;
		this.inventoryPlaceRowFrom = src.inventoryPlaceRowFrom;
		this.inventoryPlaceRowTo = src.inventoryPlaceRowTo;
		this.inventoryPlaceBlockFrom = src.inventoryPlaceBlockFrom;
		this.inventoryPlaceBlockTo = src.inventoryPlaceBlockTo;
		this.inventoryPlaceLevelFrom = src.inventoryPlaceLevelFrom;
		this.inventoryPlaceLevelTo = src.inventoryPlaceLevelTo;
		this.inventoryPlacePlaceFrom = src.inventoryPlacePlaceFrom;
		this.inventoryPlacePlaceTo = src.inventoryPlacePlaceTo;
		this.inventoryPlaceOccupancy = src.inventoryPlaceOccupancy;
		this.inventorySPTypeTypeIds = src.inventorySPTypeTypeIds;
		this.inventoryNomenclatureGroupIds = src.inventoryNomenclatureGroupIds;
		this.inventoryPlaceIds = src.inventoryPlaceIds;

		this.inventoryWriteOffCode = src.inventoryWriteOffCode;
		this.inventoryAddingSurplusCode = src.inventoryAddingSurplusCode;
		this.inventoryWriteOffStatus = src.inventoryWriteOffStatus;
		this.inventoryAddingSurplusStatus = src.inventoryAddingSurplusStatus;

		// Each list is rebuilt as a new ArrayList filled through the element type's copy
		// constructor. For example, a source with 2 entities gives a new list of 2 new Entity
		// objects in the same order. A null source list leaves this list null, not empty.
		if (src.entities != null) {
			entities = new ArrayList<>();
			for (int i = 0; i < src.entities.size(); i++) {
				Entity entity = new Entity(src.entities.get(i));
				entities.add(entity);
			}
		}
		if (src.items != null) {
			items = new ArrayList<>();
			for (int i = 0; i < src.items.size(); i++) {
				OrderItem item = new OrderItem(src.items.get(i));
				items.add(item);
			}
		}
		if (src.tare != null) {
			tare = new ArrayList<>();
			for (int i = 0; i < src.tare.size(); i++) {
				OrderTare ot = new OrderTare(src.tare.get(i));
				tare.add(ot);
			}
		}
		if (src.inventorySPTypeTypes != null) {
			inventorySPTypeTypes = new ArrayList<>();
			for (int i = 0; i < src.inventorySPTypeTypes.size(); i++) {
				SPTypeType type = new SPTypeType(src.inventorySPTypeTypes.get(i));
				inventorySPTypeTypes.add(type);
			}
		}
		if (src.inventoryProducts != null) {
			inventoryProducts = new ArrayList<>();
			for (int i = 0; i < src.inventoryProducts.size(); i++) {
				InventoryProduct product = new InventoryProduct(src.inventoryProducts.get(i));
				inventoryProducts.add(product);
			}
		}
		if (src.inventoryNomenclatureGroups != null) {
			inventoryNomenclatureGroups = new ArrayList<>();
			for (int i = 0; i < src.inventoryNomenclatureGroups.size(); i++) {
				NomenclatureGroup group = new NomenclatureGroup(src.inventoryNomenclatureGroups.get(i));
				inventoryNomenclatureGroups.add(group);
			}
		}
		if (src.inventoryPlaces != null) {
			inventoryPlaces = new ArrayList<>();
			for (int i = 0; i < src.inventoryPlaces.size(); i++) {
				StoragePlace place = new StoragePlace(src.inventoryPlaces.get(i));
				inventoryPlaces.add(place);
			}
		}
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public DocOrderType getType() {
		return type;
	}

	public void setType(DocOrderType type) {
		this.type = type;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public StorageArea getStorageArea() {
		return storageArea;
	}

	public void setStorageArea(StorageArea storageArea) {
		this.storageArea = storageArea;
	}

	public StorageArea getStorageAreaTo() {
		return storageAreaTo;
	}

	public void setStorageAreaTo(StorageArea storageAreaTo) {
		this.storageAreaTo = storageAreaTo;
	}

	public LocalDateTime getCreateDate() {
		return createDate;
	}

	public void setCreateDate(LocalDateTime createDate) {
		this.createDate = createDate;
	}

	public LocalDateTime getPlannedDate() {
		return plannedDate;
	}

	public void setPlannedDate(LocalDateTime plannedDate) {
		this.plannedDate = plannedDate;
	}

	public LocalDateTime getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(LocalDateTime finishDate) {
		this.finishDate = finishDate;
	}

	public LocalDateTime getNextPlannedDate() {
		return nextPlannedDate;
	}

	public void setNextPlannedDate(LocalDateTime nextPlannedDate) {
		this.nextPlannedDate = nextPlannedDate;
	}

	public Counterparty getOwner() {
		return owner;
	}

	public void setOwner(Counterparty owner) {
		this.owner = owner;
	}

	public Counterparty getCustomer() {
		return customer;
	}

	public void setCustomer(Counterparty customer) {
		this.customer = customer;
	}

	public Counterparty getSupplier() {
		return supplier;
	}

	public void setSupplier(Counterparty supplier) {
		this.supplier = supplier;
	}

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public DocOrderStatus getStatus() {
		return status;
	}

	public void setStatus(DocOrderStatus status) {
		this.status = status;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	public Quality getQuality() {
		return quality;
	}

	public void setQuality(Quality quality) {
		this.quality = quality;
	}

	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getItemOfExpenditure() {
		return itemOfExpenditure;
	}

	public void setItemOfExpenditure(String itemOfExpenditure) {
		this.itemOfExpenditure = itemOfExpenditure;
	}

	public CounterpartyContract getContract() {
		return contract;
	}

	public void setContract(CounterpartyContract contract) {
		this.contract = contract;
	}

	public RegionType getRegionType() {
		return regionType;
	}

	public void setRegionType(RegionType regionType) {
		this.regionType = regionType;
	}

	public String getShipAddress() {
		return shipAddress;
	}

	public void setShipAddress(String shipAddress) {
		this.shipAddress = shipAddress;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	public void setItems(List<OrderItem> items) {
		this.items = items;
	}

	public List<OrderTare> getTare() {
		return tare;
	}

	public void setTare(List<OrderTare> tare) {
		this.tare = tare;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	public Counterparty getConsignee() {
		return consignee;
	}

	public void setConsignee(Counterparty consignee) {
		this.consignee = consignee;
	}

	public RetailWarehouse getRetailWarehouse() {
		return retailWarehouse;
	}

	public void setRetailWarehouse(RetailWarehouse retailWarehouse) {
		this.retailWarehouse = retailWarehouse;
	}

	public SalePoint getSalePoint() {
		return salePoint;
	}

	public void setSalePoint(SalePoint salePoint) {
		this.salePoint = salePoint;
	}

	public StaticRoute getStaticRoute() {
		return staticRoute;
	}

	public void setStaticRoute(StaticRoute staticRoute) {
		this.staticRoute = staticRoute;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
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

	public boolean isActiveInvoiceExists() {
		return activeInvoiceExists;
	}

	public void setActiveInvoiceExists(boolean activeInvoiceExists) {
		this.activeInvoiceExists = activeInvoiceExists;
	}

	public Boolean isFictitiousGathering() {
		return fictitiousGathering;
	}

	public void setFictitiousGathering(Boolean fictitiousGathering) {
		this.fictitiousGathering = fictitiousGathering;
	}

	public LocalDateTime getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(LocalDateTime changeTime) {
		this.changeTime = changeTime;
	}

	public int getOrderFlag() {
		return orderFlag;
	}

	public void setOrderFlag(int orderFlag) {
		this.orderFlag = orderFlag;
	}

	public String getDocOrderExpenseCode() {
		return this.docOrderExpenseCode;
	}

	public void setDocOrderExpenseCode(String docOrderExpenseCode) {
		this.docOrderExpenseCode = docOrderExpenseCode;
	}

	public LocalDateTime getDocOrderExpenseCreateDate() {
		return docOrderExpenseCreateDate;
	}

	public void setDocOrderExpenseCreateDate(LocalDateTime docOrderExpenseCreateDate) {
		this.docOrderExpenseCreateDate = docOrderExpenseCreateDate;
	}

	public DocOrderStatus getDocOrderIncomeStatus() {
		return docOrderIncomeStatus;
	}

	public void setDocOrderIncomeStatus(DocOrderStatus docOrderIncomeStatus) {
		this.docOrderIncomeStatus = docOrderIncomeStatus;
	}

	public String getDocOrderIncomeCode() {
		return docOrderIncomeCode;
	}

	public void setDocOrderIncomeCode(String docOrderIncomeCode) {
		this.docOrderIncomeCode = docOrderIncomeCode;
	}

	public LocalDateTime getDocOrderIncomeCreateDate() {
		return docOrderIncomeCreateDate;
	}

	public void setDocOrderIncomeCreateDate(LocalDateTime docOrderIncomeCreateDate) {
		this.docOrderIncomeCreateDate = docOrderIncomeCreateDate;
	}

	public Employee getCreatedEmployee() {
		return createdEmployee;
	}

	public void setCreatedEmployee(Employee createdEmployee) {
		this.createdEmployee = createdEmployee;
	}

	public Employee getCanceledEmployee() {
		return canceledEmployee;
	}

	public void setCanceledEmployee(Employee canceledEmployee) {
		this.canceledEmployee = canceledEmployee;
	}

	public Employee getShippedEmployee() {
		return shippedEmployee;
	}

	public void setShippedEmployee(Employee shippedEmployee) {
		this.shippedEmployee = shippedEmployee;
	}

	public String getInventoryCode() {
		return inventoryCode;
	}

	public void setInventoryCode(String inventoryCode) {
		this.inventoryCode = inventoryCode;
	}

	public Boolean getInventoryFirstEntry() {
		return inventoryFirstEntry;
	}

	public void setInventoryFirstEntry(Boolean inventoryFirstEntry) {
		this.inventoryFirstEntry = inventoryFirstEntry;
	}

	public Boolean getInventoryInvisible() {
		return inventoryInvisible;
	}

	public void setInventoryInvisible(Boolean inventoryInvisible) {
		this.inventoryInvisible = inventoryInvisible;
	}

	public StorageArea getInventoryArea() {
		return inventoryArea;
	}

	public void setInventoryArea(StorageArea inventoryArea) {
		this.inventoryArea = inventoryArea;
	}

	public Integer getInventoryPlaceRowFrom() {
		return inventoryPlaceRowFrom;
	}

	public void setInventoryPlaceRowFrom(Integer inventoryPlaceRowFrom) {
		this.inventoryPlaceRowFrom = inventoryPlaceRowFrom;
	}

	public Integer getInventoryPlaceRowTo() {
		return inventoryPlaceRowTo;
	}

	public void setInventoryPlaceRowTo(Integer inventoryPlaceRowTo) {
		this.inventoryPlaceRowTo = inventoryPlaceRowTo;
	}

	public Integer getInventoryPlaceBlockFrom() {
		return inventoryPlaceBlockFrom;
	}

	public void setInventoryPlaceBlockFrom(Integer inventoryPlaceBlockFrom) {
		this.inventoryPlaceBlockFrom = inventoryPlaceBlockFrom;
	}

	public Integer getInventoryPlaceBlockTo() {
		return inventoryPlaceBlockTo;
	}

	public void setInventoryPlaceBlockTo(Integer inventoryPlaceBlockTo) {
		this.inventoryPlaceBlockTo = inventoryPlaceBlockTo;
	}

	public Integer getInventoryPlaceLevelFrom() {
		return inventoryPlaceLevelFrom;
	}

	public void setInventoryPlaceLevelFrom(Integer inventoryPlaceLevelFrom) {
		this.inventoryPlaceLevelFrom = inventoryPlaceLevelFrom;
	}

	public Integer getInventoryPlaceLevelTo() {
		return inventoryPlaceLevelTo;
	}

	public void setInventoryPlaceLevelTo(Integer inventoryPlaceLevelTo) {
		this.inventoryPlaceLevelTo = inventoryPlaceLevelTo;
	}

	public Integer getInventoryPlacePlaceFrom() {
		return inventoryPlacePlaceFrom;
	}

	public void setInventoryPlacePlaceFrom(Integer inventoryPlacePlaceFrom) {
		this.inventoryPlacePlaceFrom = inventoryPlacePlaceFrom;
	}

	public Integer getInventoryPlacePlaceTo() {
		return inventoryPlacePlaceTo;
	}

	public void setInventoryPlacePlaceTo(Integer inventoryPlacePlaceTo) {
		this.inventoryPlacePlaceTo = inventoryPlacePlaceTo;
	}

	public PlaceOccupancy getInventoryPlaceOccupancy() {
		return inventoryPlaceOccupancy;
	}

	public void setInventoryPlaceOccupancy(PlaceOccupancy inventoryPlaceOccupancy) {
		this.inventoryPlaceOccupancy = inventoryPlaceOccupancy;
	}

	public String getInventoryWriteOffCode() {
		return inventoryWriteOffCode;
	}

	public void setInventoryWriteOffCode(String inventoryWriteOffCode) {
		this.inventoryWriteOffCode = inventoryWriteOffCode;
	}

	public String getInventoryAddingSurplusCode() {
		return inventoryAddingSurplusCode;
	}

	public void setInventoryAddingSurplusCode(String inventoryAddingSurplusCode) {
		this.inventoryAddingSurplusCode = inventoryAddingSurplusCode;
	}

	public InventoryConfirmationStatus getInventoryWriteOffStatus() {
		return inventoryWriteOffStatus;
	}

	public void setInventoryWriteOffStatus(InventoryConfirmationStatus inventoryWriteOffStatus) {
		this.inventoryWriteOffStatus = inventoryWriteOffStatus;
	}

	public InventoryConfirmationStatus getInventoryAddingSurplusStatus() {
		return inventoryAddingSurplusStatus;
	}

	public void setInventoryAddingSurplusStatus(InventoryConfirmationStatus inventoryAddingSurplusStatus) {
		this.inventoryAddingSurplusStatus = inventoryAddingSurplusStatus;
	}

	/**
	 * Joins the ids of inventorySPTypeTypes with commas. For example, types with ids 4 and 9 give
	 * "4,9". An empty list gives null rather than an empty string, and a null list throws.
	 */
	public String getInventorySPTypeTypeIds() {
		if (this.inventorySPTypeTypes.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (SPTypeType type : this.inventorySPTypeTypes) {
			// The builder is tested for text before each append, so the separator goes only
			// between ids and never before the first.
			if (!sb.toString().equals(""))
				sb.append(",");

			sb.append(type.getId());
		}

		return sb.toString();
	}

	@JsonIgnore
	public String getInventorySPTypeTypeNames() {
		if (this.inventorySPTypeTypes.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (SPTypeType type : this.inventorySPTypeTypes) {
			if (!sb.toString().equals(""))
				sb.append(System.lineSeparator());

			sb.append(type.getName());
		}

		return sb.toString();
	}

	public List<SPTypeType> getInventorySPTypeTypes() {
		return inventorySPTypeTypes;
	}

	public void setInventorySPTypeTypes(List<SPTypeType> inventorySPTypeTypes) {
		this.inventorySPTypeTypes = inventorySPTypeTypes;
	}

	@JsonIgnore
	public String getInventoryProductNames() {
		if (this.inventoryProducts.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (InventoryProduct product : this.inventoryProducts) {
			if (!sb.toString().equals(""))
				sb.append(System.lineSeparator());

			sb.append(product.getProduct().getArticleNumber())
					.append(" ")
					.append(product.getProduct().getProductName());
		}

		return sb.toString();
	}

	@JsonIgnore
	public Boolean isByInventoryProducts() {
		if (this.inventoryProducts.size() == 0)
			return false;
		else
			return true;
	}

	public List<InventoryProduct> getInventoryProducts() {
		return inventoryProducts;
	}

	public void setInventoryProducts(List<InventoryProduct> inventoryProducts) {
		this.inventoryProducts = inventoryProducts;
	}

	@JsonIgnore
	public String getInventoryProductIds() {
		if (this.inventoryProducts.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (InventoryProduct product : this.inventoryProducts) {
			if (!sb.toString().equals(""))
				sb.append(",");

			sb.append(product.getProduct().getId());
		}

		return sb.toString();
	}

	@JsonIgnore
	public Double getInventoryProductStartQuantity(UUID productID) {
		if (this.inventoryProducts.size() == 0)
			return null;

		for (InventoryProduct product : this.inventoryProducts) {
			if (product.getProduct().getId().equals(productID))
				return product.getStartQuantity();
		}

		return null;
	}

	/**
	 * Comma-joins the group ids in list order, ignoring the stored inventoryNomenclatureGroupIds
	 * field. An empty list gives null.
	 */
	public String getInventoryNomenclatureGroupIds() {
		if (this.inventoryNomenclatureGroups.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (NomenclatureGroup group : this.inventoryNomenclatureGroups) {
			if (!sb.toString().equals(""))
				sb.append(",");

			sb.append(group.getId());
		}

		return sb.toString();
	}

	public void setInventoryNomenclatureGroupIds(String inventoryNomenclatureGroupIds) {
		this.inventoryNomenclatureGroupIds = inventoryNomenclatureGroupIds;
	}

	@JsonIgnore
	public String getInventoryNomenclatureGroupNames() {
		if (this.inventoryNomenclatureGroups.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (NomenclatureGroup group : this.inventoryNomenclatureGroups) {
			if (!sb.toString().equals(""))
				sb.append(System.lineSeparator());

			sb.append(group.getName());
		}

		return sb.toString();
	}

	@JsonIgnore
	public Boolean isByInventoryNomenclatureGroups() {
		if (this.inventoryNomenclatureGroups.size() == 0)
			return false;
		else
			return true;
	}

	public List<NomenclatureGroup> getInventoryNomenclatureGroups() {
		return inventoryNomenclatureGroups;
	}

	public void setInventoryNomenclatureGroups(List<NomenclatureGroup> inventoryNomenclatureGroups) {
		this.inventoryNomenclatureGroups = inventoryNomenclatureGroups;
	}

	/**
	 * Comma-joins the storage place ids in list order, ignoring the stored inventoryPlaceIds
	 * field. An empty list gives null.
	 */
	public String getInventoryPlaceIds() {
		if (this.inventoryPlaces.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (StoragePlace place : this.inventoryPlaces) {
			if (!sb.toString().equals(""))
				sb.append(",");

			sb.append(place.getId());
		}

		return sb.toString();
	}

	public void setInventoryPlaceIds(String inventoryPlaceIds) {
		this.inventoryPlaceIds = inventoryPlaceIds;
	}

	@JsonIgnore
	public String getInventoryPlaceAddresses() {
		if (this.inventoryPlaces.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder("");
		for (StoragePlace place : this.inventoryPlaces) {
			if (!sb.toString().equals(""))
				sb.append(System.lineSeparator());

			sb.append(place.getArea().getCode())
					.append(" ")
					.append(place.toString());
		}

		return sb.toString();
	}

	@JsonIgnore
	public Boolean isByInventoryPlaces() {
		if (this.inventoryPlaces.size() == 0)
			return false;
		else
			return true;
	}

	public List<StoragePlace> getInventoryPlaces() {
		return inventoryPlaces;
	}

	public void setInventoryPlaces(List<StoragePlace> inventoryPlaces) {
		this.inventoryPlaces = inventoryPlaces;
	}

	public String getBasisDocNumber() {
		return basisDocNumber;
	}

	public void setBasisDocNumber(String basisDocNumber) {
		this.basisDocNumber = basisDocNumber;
	}

	public LocalDate getBasisDocDate() {
		return basisDocDate;
	}

	public void setBasisDocDate(LocalDate basisDocDate) {
		this.basisDocDate = basisDocDate;
	}

	public DocOrderOperation getDocOrderOperation() {
		return docOrderOperation;
	}

	public void setDocOrderOperation(DocOrderOperation docOrderOperation) {
		this.docOrderOperation = docOrderOperation;
	}

	public Warehouse getInnerWarehouse() {
		return innerWarehouse;
	}

	public void setInnerWarehouse(Warehouse innerWarehouse) {
		this.innerWarehouse = innerWarehouse;
	}

	@JsonIgnore
	public Affiliate getAffiliate() {
		if (this.warehouse != null)
			return this.warehouse.getAffiliate();
		return null;
	}

	@JsonIgnore
	public Counterparty getCounterparty() {
		Counterparty c = null;
		if (this.operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			c = this.supplier;
		} else {
			c = this.customer;
		}
		return c;
	}

	/**
	 * Requires type to be non-null, because type.getId() is called before any other check. The
	 * branches yield a warehouse code, a supplier code or a customer code.
	 */
	@JsonIgnore
	public String getCounterpartyCode() {
		// для типа документа "5" контрагентом выступает розничный или внутренний склад
		if (this.type.getId().equals("5")) {
			String code = null;
			if (this.retailWarehouse != null)
				code = this.retailWarehouse.getCode();
			// This check runs after the retail one, so when both warehouses are set, the inner
			// warehouse's code replaces the retail code.
			if (this.innerWarehouse != null)
				code = this.innerWarehouse.getCode();
			return code;
		}
		Counterparty c = null;
		// The supplier is used only for income operations whose type id is not "3". Every other
		// combination, including income of type "3", reads the customer.
		if (this.operationType == DocOrderType.OPERATION_TYPE_INCOME && !this.type.getId().equals("3")) {
			c = this.supplier;
		} else {
			c = this.customer;
		}
		// When the chosen counterparty is absent, the result is null rather than an exception.
		if (c == null)
			return null;

		return c.getCode();
	}

	@JsonIgnore
	public String getCounterpartyShortName() {
		// для типа документа "5" контрагентом выступает розничный или внутренний склад
		if (this.type.getId().equals("5")) {
			String name = null;
			if (this.retailWarehouse != null)
				name = this.retailWarehouse.getName();
			if (this.innerWarehouse != null)
				name = this.innerWarehouse.getName();
			return name;
		}
		Counterparty c = null;
		if (this.operationType == DocOrderType.OPERATION_TYPE_INCOME && !this.type.getId().equals("3")) {
			c = this.supplier;
		} else {
			c = this.customer;
		}
		if (c == null)
			return null;

		return c.getShortName();
	}

	@JsonIgnore
	public String getRecipientName() {
		if (this.salePoint != null) {
			return this.salePoint.getName();
		}
		if (this.consignee != null) {
			return this.consignee.getShortName();
		}
		if (this.retailWarehouse != null) {
			return this.retailWarehouse.getName();
		}
		if (this.innerWarehouse != null) {
			return this.innerWarehouse.getName();
		}
		return null;
	}

	@JsonIgnore
	public String getOrderCode() {
		if (this.code != null)
			return this.code;
		if (this.inventoryCode != null)
			return this.inventoryCode;
		return null;
	}

	@JsonIgnore
	public StorageArea getDocOrderStorageArea() {
		if (this.storageArea != null)
			return this.storageArea;
		if (this.inventoryArea != null)
			return this.inventoryArea;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.code != null)
			sb.append(this.code);
		else if (this.inventoryCode != null) {
			sb.append(this.inventoryCode);
		}
		if (this.createDate != null)
			sb.append(" ").append(createDate.format(DateTimeFormat.dateTimeFormatter));

		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DocOrder docOrder = (DocOrder) o;
		// For the string fields wrapped in isBlank checks, null, "" and whitespace-only values all
		// count as equal. For example, code null against code "  " passes, while "A1" against "A2"
		// fails. changeTime, selected, inventoryNomenclatureGroupIds and inventoryPlaceIds are not
		// compared.
		boolean res = Objects.equals(id, docOrder.id) &&
				(StringUtils.isBlank(code) && StringUtils.isBlank(docOrder.code) || Objects.equals(code, docOrder.code)) &&
				(StringUtils.isBlank(comments) && StringUtils.isBlank(docOrder.comments) || Objects.equals(comments, docOrder.comments)) &&
				(StringUtils.isBlank(itemOfExpenditure) && StringUtils.isBlank(docOrder.itemOfExpenditure) || Objects.equals(itemOfExpenditure, docOrder.itemOfExpenditure)) &&
				(StringUtils.isBlank(shipAddress) && StringUtils.isBlank(docOrder.shipAddress) || Objects.equals(shipAddress, docOrder.shipAddress)) &&
				Objects.equals(type, docOrder.type) &&
				(operationType == docOrder.operationType) &&
				(StringUtils.isBlank(barcode) && StringUtils.isBlank(docOrder.barcode) || Objects.equals(barcode, docOrder.barcode)) &&
				Objects.equals(warehouse, docOrder.warehouse) &&
				Objects.equals(storageArea, docOrder.storageArea) &&
				Objects.equals(storageAreaTo, docOrder.storageAreaTo) &&
				Objects.equals(createDate, docOrder.createDate) &&
				Objects.equals(plannedDate, docOrder.plannedDate) &&
				Objects.equals(finishDate, docOrder.finishDate) &&
				Objects.equals(nextPlannedDate, docOrder.nextPlannedDate) &&
				Objects.equals(owner, docOrder.owner) &&
				Objects.equals(customer, docOrder.customer) &&
				Objects.equals(supplier, docOrder.supplier) &&
				Objects.equals(partner, docOrder.partner) &&
				Objects.equals(status, docOrder.status) &&
				Objects.equals(deliveryType, docOrder.deliveryType) &&
				Objects.equals(quality, docOrder.quality) &&
				Objects.equals(regionType, docOrder.regionType) &&
				Objects.equals(imported, docOrder.imported) &&
				Objects.equals(contract, docOrder.contract) &&
				Objects.equals(consignee, docOrder.consignee) &&
				Objects.equals(retailWarehouse, docOrder.retailWarehouse) &&
				Objects.equals(salePoint, docOrder.salePoint) &&
				Objects.equals(innerWarehouse, docOrder.innerWarehouse) &&
				Objects.equals(staticRoute, docOrder.staticRoute) &&
				Objects.equals(docOrderExpenseCode, docOrder.docOrderExpenseCode) &&
				Objects.equals(docOrderExpenseCreateDate, docOrder.docOrderExpenseCreateDate) &&
				Objects.equals(docOrderIncomeStatus, docOrder.docOrderIncomeStatus) &&
				Objects.equals(docOrderIncomeCode, docOrder.docOrderIncomeCode) &&
				Objects.equals(docOrderIncomeCreateDate, docOrder.docOrderIncomeCreateDate) &&
				Objects.equals(createdEmployee, docOrder.createdEmployee) &&
				Objects.equals(canceledEmployee, docOrder.canceledEmployee) &&
				Objects.equals(shippedEmployee, docOrder.shippedEmployee) &&
				Objects.equals(inventoryCode, docOrder.inventoryCode) &&
				Objects.equals(inventoryFirstEntry, docOrder.inventoryFirstEntry) &&
				Objects.equals(inventoryInvisible, docOrder.inventoryInvisible) &&
				Objects.equals(inventoryArea, docOrder.inventoryArea) &&
				Objects.equals(inventoryPlaceRowFrom, docOrder.inventoryPlaceRowFrom) &&
				Objects.equals(inventoryPlaceRowTo, docOrder.inventoryPlaceRowTo) &&
				Objects.equals(inventoryPlaceBlockFrom, docOrder.inventoryPlaceBlockFrom) &&
				Objects.equals(inventoryPlaceBlockTo, docOrder.inventoryPlaceBlockTo) &&
				Objects.equals(inventoryPlaceLevelFrom, docOrder.inventoryPlaceLevelFrom) &&
				Objects.equals(inventoryPlaceLevelTo, docOrder.inventoryPlaceLevelTo) &&
				Objects.equals(inventoryPlacePlaceFrom, docOrder.inventoryPlacePlaceFrom) &&
				Objects.equals(inventoryPlacePlaceTo, docOrder.inventoryPlacePlaceTo) &&
				Objects.equals(inventoryPlaceOccupancy, docOrder.inventoryPlaceOccupancy) &&
				Objects.equals(docOrderOperation, docOrder.docOrderOperation) &&
				(StringUtils.isBlank(inventorySPTypeTypeIds) && StringUtils.isBlank(docOrder.inventorySPTypeTypeIds) || Objects.equals(inventorySPTypeTypeIds, docOrder.inventorySPTypeTypeIds)) &&
				(StringUtils.isBlank(inventoryWriteOffCode) && StringUtils.isBlank(docOrder.inventoryWriteOffCode) || Objects.equals(inventoryWriteOffCode, docOrder.inventoryWriteOffCode)) &&
				(StringUtils.isBlank(inventoryAddingSurplusCode) && StringUtils.isBlank(docOrder.inventoryAddingSurplusCode) || Objects.equals(inventoryAddingSurplusCode, docOrder.inventoryAddingSurplusCode)) &&
				Objects.equals(inventoryWriteOffStatus, docOrder.inventoryWriteOffStatus) &&
				Objects.equals(inventoryAddingSurplusStatus, docOrder.inventoryAddingSurplusStatus) &&
				(orderFlag == docOrder.orderFlag) &&
				(fictitiousGathering == docOrder.fictitiousGathering) &&
				(StringUtils.isBlank(basisDocNumber) && StringUtils.isBlank(docOrder.basisDocNumber) || Objects.equals(basisDocNumber, docOrder.basisDocNumber)) &&
				Objects.equals(basisDocDate, docOrder.basisDocDate) &&
				deleted == docOrder.deleted &&
				safeToEdit == docOrder.safeToEdit &&
				safeToDelete == docOrder.safeToDelete &&
				activeInvoiceExists == docOrder.activeInvoiceExists;

		// Stops before the list scans, which pair elements in nested loops and cost up to size
		// times size element comparisons per list.
		if (!res)
			return res;

		// List order is ignored because each element here is matched once against an unused element
		// there. For example, [A, B] against [B, A] gives 2 matches for size 2 and passes. An empty
		// list and a null list match each other either way round.
		if (entities != null) {
			if (docOrder.entities != null) {
				if (entities.size() != docOrder.entities.size()) {
					return false;
				}
			} else {
				if (entities.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			// matched is indexed by positions in the other object's list. The sizes are equal here
			// whenever both lists exist; otherwise this list is empty and neither loop runs. With
			// duplicates, [A, A] against [A, B] fails, because the second A finds no unused equal
			// element.
			boolean[] matched = new boolean[entities.size()];
			for (int i = 0; i < entities.size(); i++) {
				for (int j = 0; j < docOrder.entities.size(); j++) {
					// Taking only the first unused equal element and breaking prevents one element
					// there from being counted against several elements here.
					if (!matched[j] && entities.get(i).equals(docOrder.entities.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			// Each position there is used at most once and the sizes match, so a full count means
			// every element has a distinct partner.
			if (matchesCount != entities.size())
				return false;
		} else if (docOrder.entities != null && docOrder.entities.size() > 0) {
			return false;
		}

		// Same unordered, one-to-one matching as for entities, applied to items through
		// OrderItem.equals.
		if (items != null) {
			if (docOrder.items != null) {
				if (items.size() != docOrder.items.size()) {
					return false;
				}
			} else {
				if (items.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[items.size()];
			for (int i = 0; i < items.size(); i++) {
				for (int j = 0; j < docOrder.items.size(); j++) {
					if (!matched[j] && items.get(i).equals(docOrder.items.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != items.size())
				return false;
		} else if (docOrder.items != null && docOrder.items.size() > 0) {
			return false;
		}

		// Same matching applied to tare lines. A null list equals an empty one.
		if (tare != null) {
			if (docOrder.tare != null) {
				if (tare.size() != docOrder.tare.size()) {
					return false;
				}
			} else {
				if (tare.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[tare.size()];
			for (int i = 0; i < tare.size(); i++) {
				for (int j = 0; j < docOrder.tare.size(); j++) {
					if (!matched[j] && tare.get(i).equals(docOrder.tare.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != tare.size())
				return false;
		} else if (docOrder.tare != null && docOrder.tare.size() > 0) {
			return false;
		}

		// Same matching applied to the SP type types, separately from the comparison of their
		// stored id string above.
		if (inventorySPTypeTypes != null) {
			if (docOrder.inventorySPTypeTypes != null) {
				if (inventorySPTypeTypes.size() != docOrder.inventorySPTypeTypes.size()) {
					return false;
				}
			} else {
				if (inventorySPTypeTypes.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[inventorySPTypeTypes.size()];
			for (int i = 0; i < inventorySPTypeTypes.size(); i++) {
				for (int j = 0; j < docOrder.inventorySPTypeTypes.size(); j++) {
					if (!matched[j] && inventorySPTypeTypes.get(i).equals(docOrder.inventorySPTypeTypes.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != inventorySPTypeTypes.size())
				return false;
		} else if (docOrder.inventorySPTypeTypes != null && docOrder.inventorySPTypeTypes.size() > 0) {
			return false;
		}

		// Same matching applied to inventory products through InventoryProduct.equals.
		if (inventoryProducts != null) {
			if (docOrder.inventoryProducts != null) {
				if (inventoryProducts.size() != docOrder.inventoryProducts.size()) {
					return false;
				}
			} else {
				if (inventoryProducts.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[inventoryProducts.size()];
			for (int i = 0; i < inventoryProducts.size(); i++) {
				for (int j = 0; j < docOrder.inventoryProducts.size(); j++) {
					if (!matched[j] && inventoryProducts.get(i).equals(docOrder.inventoryProducts.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != inventoryProducts.size())
				return false;
		} else if (docOrder.inventoryProducts != null && docOrder.inventoryProducts.size() > 0) {
			return false;
		}

		// Same matching applied to nomenclature groups. The stored group id string plays no part.
		if (inventoryNomenclatureGroups != null) {
			if (docOrder.inventoryNomenclatureGroups != null) {
				if (inventoryNomenclatureGroups.size() != docOrder.inventoryNomenclatureGroups.size()) {
					return false;
				}
			} else {
				if (inventoryNomenclatureGroups.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[inventoryNomenclatureGroups.size()];
			for (int i = 0; i < inventoryNomenclatureGroups.size(); i++) {
				for (int j = 0; j < docOrder.inventoryNomenclatureGroups.size(); j++) {
					if (!matched[j] && inventoryNomenclatureGroups.get(i).equals(docOrder.inventoryNomenclatureGroups.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != inventoryNomenclatureGroups.size())
				return false;
		} else if (docOrder.inventoryNomenclatureGroups != null && docOrder.inventoryNomenclatureGroups.size() > 0) {
			return false;
		}

		// Same matching applied to storage places. The stored place id string plays no part.
		if (inventoryPlaces != null) {
			if (docOrder.inventoryPlaces != null) {
				if (inventoryPlaces.size() != docOrder.inventoryPlaces.size()) {
					return false;
				}
			} else {
				if (inventoryPlaces.size() > 0) {
					return false;
				}
			}
			int matchesCount = 0;
			boolean[] matched = new boolean[inventoryPlaces.size()];
			for (int i = 0; i < inventoryPlaces.size(); i++) {
				for (int j = 0; j < docOrder.inventoryPlaces.size(); j++) {
					if (!matched[j] && inventoryPlaces.get(i).equals(docOrder.inventoryPlaces.get(j))) {
						matched[j] = true;
						matchesCount++;
						break;
					}
				}
			}
			if (matchesCount != inventoryPlaces.size())
				return false;
		} else if (docOrder.inventoryPlaces != null && docOrder.inventoryPlaces.size() > 0) {
			return false;
		}

		// At this point res is true, since a false value returned earlier.
		return res;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, operationType, blankToNull(code), blankToNull(barcode), warehouse, storageArea,
				storageAreaTo, createDate, plannedDate, finishDate, nextPlannedDate, owner, customer, supplier, partner,
				status, deliveryType, quality, regionType, imported, blankToNull(comments), blankToNull(itemOfExpenditure), contract,
				blankToNull(shipAddress), ListEqualsUtils.unorderedHash(items), ListEqualsUtils.unorderedHash(entities), ListEqualsUtils.unorderedHash(tare),
				consignee, retailWarehouse, salePoint, staticRoute, innerWarehouse,
				deleted, safeToEdit, safeToDelete, activeInvoiceExists, fictitiousGathering,
				docOrderExpenseCode, docOrderExpenseCreateDate, docOrderIncomeStatus, docOrderIncomeCode, docOrderIncomeCreateDate,
				createdEmployee, canceledEmployee, shippedEmployee,
				inventoryCode, inventoryFirstEntry, inventoryInvisible, inventoryArea, inventoryPlaceRowFrom, inventoryPlaceRowTo, inventoryPlaceBlockFrom,
				inventoryPlaceBlockTo, inventoryPlaceLevelFrom, inventoryPlaceLevelTo, inventoryPlacePlaceFrom, inventoryPlacePlaceTo,
				inventoryPlaceOccupancy, blankToNull(inventorySPTypeTypeIds), ListEqualsUtils.unorderedHash(inventorySPTypeTypes),
				ListEqualsUtils.unorderedHash(inventoryProducts), ListEqualsUtils.unorderedHash(inventoryNomenclatureGroups), ListEqualsUtils.unorderedHash(inventoryPlaces),
				blankToNull(inventoryWriteOffCode), blankToNull(inventoryAddingSurplusCode), inventoryWriteOffStatus,
				inventoryAddingSurplusStatus,
				orderFlag, blankToNull(basisDocNumber), basisDocDate, docOrderOperation);
	}

	/**
	 * Maps null, "" and whitespace-only strings to null, so all of them hash the same way equals
	 * compares them. For example, "  " becomes null while "A1" is returned unchanged.
	 */
	private static String blankToNull(String s) {
		return StringUtils.isBlank(s) ? null : s;
	}

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
