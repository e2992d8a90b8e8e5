/*
 * Declares the client's server endpoints as a Retrofit service interface. The string constants are
 * relative URL templates, and each annotated method binds one of them to an HTTP verb plus a
 * Cookie header and path, query, form-field or body arguments. A Retrofit instance turns the
 * interface into a proxy, and calling a method only builds a Call. Nothing is sent until the
 * caller runs execute() or enqueue(), and each Call runs once (clone() gives a fresh one for a
 * retry). Most methods take the cookie string first and send it unchanged; the login,
 * restore-code, password-restore, version and label methods send no Cookie header. Replies are
 * decoded by the instance's converter into model objects, ServerResponse wrappers,
 * FilteredTableResponse pages or raw bodies.
 */
package com.ralderia.wms.wmsclient.net;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.AssignmentStatus;
import com.ralderia.wms.common.model.ComparisonOfBalances;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ControlListItemHistory;
import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.CounterpartyAllowMoreReceipted;
import com.ralderia.wms.common.model.CounterpartyConsignee;
import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.EANType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.Exchange1CReport;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.common.model.OrderItemExpense;
import com.ralderia.wms.common.model.OrderTareExpense;
import com.ralderia.wms.common.model.Packing;
import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemProductSelectionAddress;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.Position;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.common.model.ProductType;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.RestorePasswordInfo;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StatementOfProductInStorageArea;
import com.ralderia.wms.common.model.StatementOfProductInStorageAreaDetail;
import com.ralderia.wms.common.model.StatementOfProductInStorageAreaTotal;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StepConfig;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.StoragePlaceProductSummary;
import com.ralderia.wms.common.model.StoragePrinciple;
import com.ralderia.wms.common.model.TareCorrection;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskOrderItemExpense;
import com.ralderia.wms.common.model.TaskOrderItemShortage;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.TaskTareExpense;
import com.ralderia.wms.common.model.TaskTareShortage;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.WarehouseOperativeness;
import com.ralderia.wms.common.model.WeightEANExport;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.UpdateVersion;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.model.PrintPlaceLabel;
import com.ralderia.wms.wmsclient.model.barcodeprint.PrintEntity;
import com.ralderia.wms.wmsclient.model.barcodeprint.WeightLabel;

import java.util.List;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface API {

    String CHECK_AUTH_PATH = ".";

    /**
     * Target of the form-encoded login POST, the one call here that sends a username and password
     * instead of a cookie.
     */
    String AUTH_PATH = "login";

    String METERUNIT_LIST_PATH = "product/unit";

    String PRODUCT_LIST_PATH = "productlist/{type}";

    /**
     * Export variants append a literal export segment to their list template. They are POSTed with
     * the same FilteredTableRequest body as the list and decode into the same
     * FilteredTableResponse type, so the URL is the only difference on the client side.
     */
    String PRODUCT_LIST_EXPORT_PATH = "productlist/export/{type}";

    String PRODUCT_SAVE_PATH = "product";

    /**
     * Same template as PRODUCT_PATH. The two requests differ only in the HTTP method, DELETE here
     * and GET there, so the server has to route on the verb.
     */
    String PRODUCT_DELETE_PATH = "product/{prodid}";

    String PRODUCT_PATH = "product/{prodid}";

    String PRODUCT_ARTICLE_PATH = "productarticle/{articule}";

    /**
     * Unlike the other export paths, which are POSTed with a filter request, this one is read with
     * a plain GET and yields a List<WeightEANExport>.
     */
    String PRODUCT_WEIGHT_EAN_LIST_PATH = "weighteanlist/export";

    /**
     * The import endpoints take an okhttp3 RequestBody built by the caller. No content type is
     * declared here, so the media type carried by that RequestBody is what reaches the server, and
     * each reply decodes into ServerResponse<String>.
     */
    String IMPORT_PRODUCT_PATH = "import/product";

    String IMPORT_PRODUCT_PACKING_PATH = "import/product/packing";

    String IMPORT_PRODUCT_WEIGHT_EAN_PATH = "import/product/weightean";

    /**
     * Two placeholders of different types. The UUID is written in its canonical 36-character text
     * form and the boolean as true or false, so a call yields import/productbalance/<place
     * uuid>/true or .../false.
     */
    String IMPORT_PRODUCTBALANCE_PATH = "import/productbalance/{placeid}/{selectionaddress}";

    String PRODUCT_PACKINGS_PATH = "product/packing/{prodid}";

    /**
     * Shares the product/ prefix with PRODUCT_PACKINGS_PATH but has its own packingweight segment.
     * It is answered with a single Double instead of a list of packings.
     */
    String PRODUCT_PACKING_WEIGHT_PATH = "product/packingweight/{prodid}";

    String REPORTS_PRODUCT_REMAINDERS_PATH = "reportsproductsremainders/{type}";

    /**
     * Sent by postProductToLinkingGoodsList, which like the other product list calls puts the
     * String {type} in the path and the filter in the body, and returns a Product page.
     */
    String LINKING_GOODS_TO_WAREHOUSE_LOCATIONS_PRODUCT_PATH = "producttolinikggoods/{type}";

    /**
     * Tare types follow the catalogue layout reused below for nomenclature types, kinds and
     * groups, affiliate types, affiliates, SP types, entity types and packing types and kinds: an
     * all-list path, a plain list path, one record by id, save and delete. The save constant
     * equals the plain-list one and the delete constant equals the single-record one. So one URL
     * answers both GET and POST, and the other answers both GET and DELETE.
     */
    String TARETYPE_ALL_LIST_PATH = "taretypeall";

    String TARETYPE_LIST_PATH = "taretype";

    /**
     * A third tare list path beside the all and plain ones, read by getTareTypeActiveList with
     * only the cookie.
     */
    String TARETYPE_ACTIVE_LIST_PATH = "taretypeactive";

    String TARETYPE_PATH = "taretype/{taretype}";

    String TARETYPE_SAVE_PATH = "taretype";

    String TARETYPE_DELETE_PATH = "taretype/{taretype}";

    String NOMENCLATURE_TYPE_ALL_LIST_PATH = "nomenclaturetypeall";

    String NOMENCLATURE_TYPE_LIST_PATH = "nomenclaturetype";

    String NOMENCLATURE_TYPE_PATH = "nomenclaturetype/{nomenclaturetype}";

    String NOMENCLATURE_TYPE_SAVE_PATH = "nomenclaturetype";

    String NOMENCLATURE_TYPE_DELETE_PATH = "nomenclaturetype/{nomenclaturetype}";

    String NOMENCLATURE_KIND_ALL_LIST_PATH = "nomenclaturekindall";

    String NOMENCLATURE_KIND_LIST_PATH = "nomenclaturekind";

    String NOMENCLATURE_KIND_PATH = "nomenclaturekind/{nomenclaturekind}";

    String NOMENCLATURE_KIND_SAVE_PATH = "nomenclaturekind";

    String NOMENCLATURE_KIND_DELETE_PATH = "nomenclaturekind/{nomenclaturekind}";

    /**
     * The nomenclature kind and group imports upload a caller-built RequestBody in the same way as
     * the product imports and answer with ServerResponse<String>.
     */
    String IMPORT_NOMENCLATURE_KIND_PATH = "import/nomenclaturekind";

    String NOMENCLATURE_GROUP_ALL_LIST_PATH = "nomenclaturegroupall";

    String NOMENCLATURE_GROUP_LIST_PATH = "nomenclaturegroup";

    String NOMENCLATURE_GROUP_PATH = "nomenclaturegroup/{nomenclaturegroup}";

    String NOMENCLATURE_GROUP_SAVE_PATH = "nomenclaturegroup";

    String NOMENCLATURE_GROUP_DELETE_PATH = "nomenclaturegroup/{nomenclaturegroup}";

    String IMPORT_NOMENCLATURE_GROUP_PATH = "import/nomenclaturegroup";

    /**
     * Read-only in this interface: only a parameterless GET returning List<ProductType> uses it.
     */
    String PRODUCT_TYPE_PATH = "producttype";

    /**
     * Counterparty lists are POSTed filter requests that return FilteredTableResponse pages. A
     * single counterparty is read and deleted through counterparty/{cpid} and saved by a POST to
     * the bare counterparty path.
     */
    String COUNTERPARTY_LIST_PATH = "counterpartylist";

    String COUNTERPARTY_LIST_EXPORT_PATH = "counterpartylist/export";

    String COUNTERPARTY_PATH = "counterparty/{cpid}";

    /**
     * This path and ADD_GATHERING_CUSTOMERS_PATH both answer a parameterless GET with a
     * List<Counterparty> rather than a page, so the whole result arrives in one body.
     */
    String COUNTERPARTY_EMPLOYEES_PATH = "counterpartyemployees";

    String ADD_GATHERING_CUSTOMERS_PATH = "addgatheringcustomers";

    String COUNTERPARTY_DELETE_PATH = "counterparty/{cpid}";

    String COUNTERPARTY_SAVE_PATH = "counterparty";

    String PARTNER_LIST_PATH = "partnerlist";

    String PARTNER_LIST_EXPORT_PATH = "partnerlist/export";

    String PARTNER_PATH = "partner/{partnerid}";

    String PARTNER_DELETE_PATH = "partner/{partnerid}";

    String PARTNER_SAVE_PATH = "partner";

    String SALEPOINT_PATH = "salepoint/{id}";

    /**
     * Lists SalePoint records for the partner whose UUID fills {partnerid}. The method binds it
     * from a parameter named uuid, which works because binding goes by the annotation name.
     */
    String SALEPOINT_PARTNER_LIST_PATH = "salepointpartner/{partnerid}";

    /**
     * Answered with a bare Boolean rather than a ServerResponse wrapper;
     * RETAILWAREHOUSESEXISTS_PATH is read the same way.
     */
    String SALEPOINTSEXISTS_PATH = "salepointsexists";

    String EMPLOYEE_LIST_PATH = "employeelist";

    String EMPLOYEE_WITH_USER_LIST_PATH = "employeewithuserslist";

    String EMPLOYEE_LIST_EXPORT_PATH = "employeelist/export";

    String EMPLOYEE_PATH = "employee/{empid}";

    String EMPLOYEE_SAVE_PATH = "employee";

    String EMPLOYEE_DELETE_PATH = "employee/{empid}";

    /**
     * The login goes into the path itself, so Retrofit percent-encodes it. A login of a b becomes
     * a%20b, and a slash is encoded so that it can't open a new segment. The call carries no
     * Cookie header.
     */
    String EMPLOYE_RESTOREPASS_PATH = "employee/requestrestorecode/{login}";

    /**
     * Unlike the request-restore-code path, this one is keyed by employee UUID and is sent with
     * the caller's cookie.
     */
    String EMPLOYE_MAKERESTORECODE_PATH = "employee/makerestorecode/{empid}";

    /**
     * POSTed with a RestorePasswordInfo body and no Cookie header.
     */
    String EMPLOYEE_RESTOREPASSWORD_PATH = "employee/restorepass";

    /**
     * Permissions are saved by POSTing a whole Employee to this literal path, separately from
     * EMPLOYEE_SAVE_PATH, and the reply is a ServerResponse<Void>.
     */
    String EMPLOYEE_PERMISSIONS_PATH = "employee/permissions";

    String POSITION_LIST_PATH = "position";

    String AFFILIATE_TYPE_ALL_LIST_PATH = "affiliatetypeall";

    String AFFILIATE_TYPE_LIST_PATH = "affiliatetype";

    String AFFILIATE_TYPE_PATH = "affiliatetype/{aftype}";

    String AFFILIATE_TYPE_SAVE_PATH = "affiliatetype";

    String AFFILIATE_TYPE_DELETE_PATH = "affiliatetype/{aftype}";

    String AFFILIATE_ALL_LIST_PATH = "affiliateall";

    String AFFILIATE_LIST_PATH = "affiliate";

    /**
     * Affiliates for one employee; the employee UUID fills {empid} and the reply is a plain
     * List<Affiliate>.
     */
    String AFFILIATE_LIST_FOR_EMPLOYEE_PATH = "affiliateemp/{empid}";

    String AFFILIATE_PATH = "affiliate/{affiliate}";

    String AFFILIATE_SAVE_PATH = "affiliate";

    String AFFILIATE_DELETE_PATH = "affiliate/{affiliate}";

    String DELIVERY_ZONE_LIST_PATH = "deliveryzone";

    String DELIVERY_ZONE_PATH = "deliveryzone/{dzid}";

    String DELIVERY_ZONE_SAVE_PATH = "deliveryzone";

    String DELIVERY_ZONE_DELETE_PATH = "deliveryzone/{dzid}";

    String VEHICLE_LIST_PATH = "vehicle";

    /**
     * The filtered vehicle list has its own path, vehiclelist, and returns a page. The bare
     * vehicle path serves both the unfiltered GET list and the save POST.
     */
    String VEHICLE_FILTERED_LIST_PATH = "vehiclelist";

    String VEHICLE_PATH = "vehicle/{vid}";

    String VEHICLE_SAVE_PATH = "vehicle";

    String VEHICLE_DELETE_PATH = "vehicle/{vid}";

    String WAREHOUSE_ALL_LIST_PATH = "warehouseall";

    String WAREHOUSE_LIST_PATH = "warehouse";

    /**
     * {aids} is bound to a single String argument and inserted as one segment. The caller builds
     * the string; nothing here joins or checks the ids, and Retrofit percent-encodes characters
     * such as a slash or space inside it. WAREHOUSE_WMS_FOR_AFFILIATES_LIST_PATH, the {whids}
     * paths and {areaids} work the same way.
     */
    String WAREHOUSE_FOR_AFFILIATES_LIST_PATH = "warehouseaffiliates/{aids}";

    /**
     * Singular form keyed by one UUID, beside the plural {aids} forms.
     */
    String WAREHOUSE_FOR_AFFILIATE_LIST_PATH = "warehouseaffiliate/{aid}";

    String WAREHOUSE_WMS_FOR_AFFILIATES_LIST_PATH = "warehousewmsaffiliates/{aids}";

    String WAREHOUSE_PATH = "warehouse/{warehouse}";

    String WAREHOUSE_SAVE_PATH = "warehouse";

    String WAREHOUSE_DELETE_PATH = "warehouse/{warehouse}";

    String RETAILWAREHOUSE_ALL_LIST_PATH = "retailwarehouseall";

    String RETAILWAREHOUSE_LIST_PATH = "retailwarehouse";

    String RETAILWAREHOUSE_FOR_AFFILIATE_LIST_PATH = "retailwarehouseaffiliate/{aid}";

    String RETAILWAREHOUSE_PATH = "retailwarehouse/{retailwarehouse}";

    String RETAILWAREHOUSE_SAVE_PATH = "retailwarehouse";

    String RETAILWAREHOUSE_DELETE_PATH = "retailwarehouse/{retailwarehouse}";

    String RETAILWAREHOUSESEXISTS_PATH = "retailwarehousesexists";

    /**
     * The bare sa path serves both the GET list of ClientStorageArea and the POST that saves a
     * StorageArea. Filtered storage area lists go to saall instead.
     */
    String STORAGEAREA_LIST_PATH = "sa";

    String STORAGEAREA_LIST_ALL_PATH = "saall";

    String STORAGEAREA_LIST_FOR_WAREHOUSE_PATH = "sawarehouse/{whid}";

    String STORAGEAREA_LIST_FOR_WAREHOUSES_PATH = "sawarehouses/{whids}";

    String STORAGEAREA_SELECTIONADDRESSES_FOR_WAREHOUSES_PATH = "saselectionaddresseswarehouses/{whids}";

    /**
     * Returns one ClientStorageArea for the warehouse UUID, while the saoutwarehouse path returns
     * a list for the same key.
     */
    String STORAGEAREA_IN_FOR_WAREHOUSE_PATH = "sainwarehouse/{whid}";

    String STORAGEAREA_OUT_FOR_WAREHOUSE_PATH = "saoutwarehouse/{whid}";

    String STORAGEAREA_SAVE_PATH = "sa";

    String STORAGEAREA_DELETE_PATH = "sa/{areaid}";

    String QUALITY_LIST_PATH = "quality";

    /**
     * qualitydefect yields a second Quality list beside quality; both are plain GETs with only the
     * cookie.
     */
    String QUALITY_DEFECT_LIST_PATH = "qualitydefect";

    String QUALITY_SAVE_PATH = "quality";

    String QUALITY_DELETE_PATH = "quality/{qid}";

    String SPTYPE_ALL_LIST_PATH = "sptypeall";

    String SPTYPE_LIST_PATH = "sptype";

    String SPTYPE_PATH = "sptype/{sptype}";

    String SPTYPE_SAVE_PATH = "sptype";

    String SPTYPE_DELETE_PATH = "sptype/{sptype}";

    /**
     * Read with a GET that decodes into a bare String; the entity and inventory next-code paths
     * further down are read the same way.
     */
    String SPTYPE_NEXT_CODE_PATH = "sptypenextcode";

    /**
     * The SPTypeType, storage principle, assignment status, EAN type, delivery type, doc order
     * type and doc order status lookups fill their single-record placeholders from String
     * arguments rather than UUIDs. The caller's text is therefore inserted as given, after
     * percent-encoding.
     */
    String SPTYPETYPE_LIST_PATH = "sptypetype";

    String SPTYPETYPE_PATH = "sptypetype/{sptypetype}";

    String STORAGE_PRINCIPLE_LIST_PATH = "storageprinciple";

    String STORAGE_PRINCIPLE_PATH = "storageprinciple/{storageprinciple}";

    String ASSIGNMENT_STATUS_LIST_PATH = "assignmentstatus";

    String ASSIGNMENT_STATUS_PATH = "assignmentstatus/{assignmentstatus}";

    String EANTYPE_LIST_PATH = "eantype";

    String EANTYPE_PATH = "eantype/{eantype}";

    String PRODUCT_STATUS_LIST_PATH = "productstatus";

    /**
     * A POSTed filter for product statuses, separate from the plain GET list at productstatus.
     */
    String PRODUCT_STATUS_FILTERED_LIST_PATH = "productstatuslist";

    /**
     * Serves both getProductStatus, which fills {id} from a String, and deleteProductStatus, which
     * fills it from a UUID. The URL shape is the same and only the verb differs.
     */
    String PRODUCT_STATUS_PATH = "productstatus/{id}";

    String PRODUCT_STATUS_SAVE_PATH = "productstatus";

    String STORAGEPLACE_LIST_PATH = "storageplace";

    String STORAGEPLACE_PATH = "storageplace/{placeid}";

    /**
     * The items variant of storageplace/{placeid}. The two-placeholder form below narrows it
     * further by a product UUID, and both decode into StoragePlace.
     */
    String STORAGEPLACE_WITHITEMS_PATH = "storageplaceitems/{placeid}";

    String STORAGEPLACE_WITHITEMS_PRODUCT_PATH = "storageplaceitems/{placeid}/{productid}";

    String STORAGEPLACE_AREA_LIST_PATH = "storageplacearea/{areaid}";

    String STORAGEPLACE_AREAS_LIST_PATH = "storageplaceareas/{areaids}";

    /**
     * Both placeholders are bound to String arguments in the methods that use this path, so any
     * text, not only a UUID, reaches the server. The short variant takes the same pair, and the
     * product variant adds a UUID product segment.
     */
    String STORAGEPLACE_AREA_TYPE_LIST_PATH = "storageplaceareatype/{areaid}/{typeid}";

    String STORAGEPLACE_AREA_TYPE_SHORT_LIST_PATH = "storageplaceareatypeshort/{areaid}/{typeid}";

    String STORAGEPLACE_AREA_TYPE_PRODUCT_LIST_PATH = "storageplaceareatypeproduct/{areaid}/{typeid}/{productid}";

    /**
     * Unlike the area-type paths, this one takes UUIDs for both the area and the tare type.
     */
    String STORAGEPLACE_AREA_TARETYPE_LIST_PATH = "storageplaceareataretype/{areaid}/{taretypeid}";

    /**
     * Filtered storage place lists come in three forms: plain, with items, and for unlocking
     * addresses. Each has an export twin. All are POSTed with a FilteredTableRequest and return
     * ClientStoragePlace pages.
     */
    String STORAGEPLACE_FILTERED_LIST_PATH = "storageplacelist";

    String STORAGEPLACE_FILTERED_LIST_EXPORT_PATH = "storageplacelist/export";

    String STORAGEPLACE_WITHITEMS_FILTERED_LIST_PATH = "storageplaceitemslist";

    String STORAGEPLACE_WITHITEMS_FILTERED_LIST_EXPORT_PATH = "storageplaceitemslist/export";

    String STORAGEPLACE_FOR_UNLOCKING_ADDRESSES_FILTERED_LIST_PATH = "storageplaceunlockingaddresseslist";

    String STORAGEPLACE_FOR_UNLOCKING_ADDRESSES_EXPORT_PATH = "storageplaceunlockingaddresseslist/export";

    String STORAGEPLACE_SAVE_PATH = "storageplace";

    String STORAGEPLACE_DELETE_PATH = "storageplace/{placeid}";

    String STORAGEPLACE_UNBLOCKINVENTORY_PATH = "storageplace/unblockinventory/{placeid}";

    String PRODUCTGROUP_ALL_LIST_PATH = "productgroupall";

    String PRODUCTGROUP_LIST_PATH = "productgroup";

    /**
     * The product group tree is read either from one parent UUID through productgrouptree/{parent}
     * or with no key through productgrouptree.
     */
    String PRODUCTGROUP_TREE_PARENT_PATH = "productgrouptree/{parent}";

    String PRODUCTGROUP_TREE_PATH = "productgrouptree";

    String PRODUCTGROUP_PATH = "productgroup/{pgid}";

    String PRODUCTGROUP_SAVE_PATH = "productgroup";

    String PRODUCTGROUP_DELETE_PATH = "productgroup/{pgid}";

    /**
     * pgsalist answers two verbs. A GET returns ProductGroupStorageArea records as a plain List,
     * and a POST with a filter returns a page of the client type ClientProductGroupStorageArea.
     */
    String PRODUCTGROUP_STORAGEAREA_LIST_PATH = "pgsalist";

    String PRODUCTGROUP_STORAGEAREA_LIST_EXPORT_PATH = "pgsalist/export";

    /**
     * The pattern is inserted into one path segment after percent-encoding. An empty pattern
     * produces pgsafind/ with a trailing slash, and a pattern of a/b produces pgsafind/a%2Fb, so
     * the text never adds segments.
     */
    String PRODUCTGROUP_STORAGEAREA_FIND_PATH = "pgsafind/{pattern}";

    /**
     * Lists warehouses for a product group and an affiliate; both placeholders take UUIDs.
     */
    String PRODUCTGROUP_STORAGEAREA_WAREHOUSE_LIST_PATH = "pgsawh/{pgid}/{aid}";

    String PRODUCTGROUP_STORAGEAREA_PATH = "pgsa/{pgid}/{whid}";

    String PRODUCTGROUP_STORAGEAREA_SAVE_PATH = "pgsa";

    String PRODUCTGROUP_STORAGEAREA_DELETE_PATH = "pgsa/{pgid}/{whid}";

    /**
     * The doc order type counterpart of the pgsa set: dotsalist also answers both GET and POST.
     * Here the type id is a String in every method, while warehouse and affiliate ids stay UUIDs.
     */
    String DOCORDERTYPE_STORAGEAREA_LIST_PATH = "dotsalist";

    String DOCORDERTYPE_STORAGEAREA_LIST_EXPORT_PATH = "dotsalist/export";

    String DOCORDERTYPE_STORAGEAREA_FIND_PATH = "dotsafind/{pattern}";

    String DOCORDERTYPE_STORAGEAREA_WAREHOUSE_LIST_PATH = "dotsawh/{dotid}/{aid}";

    String DOCORDERTYPE_STORAGEAREA_PATH = "dotsa/{dotid}/{whid}";

    String DOCORDERTYPE_STORAGEAREA_SAVE_PATH = "dotsa";

    String DOCORDERTYPE_STORAGEAREA_DELETE_PATH = "dotsa/{dotid}/{whid}";

    /**
     * The two storage place export templates differ only by the trailing {said} segment.
     * {language} is a caller-supplied String placed in the path ahead of the ids, and both replies
     * are raw ResponseBody.
     */
    String EXPORT_STORAGEPLACES_STORAGEAREA_PATH = "export/storageplace/{language}/{whid}/{said}";

    String EXPORT_STORAGEPLACES_WAREHOUSE_PATH = "export/storageplace/{language}/{whid}";

    String EXPORT_PRODUCTSELECTIONADDRESSES_PATH = "export/productselectionaddress/{language}/{whid}";

    /**
     * {wh} is bound to a boolean parameter, so this final segment is always the literal true or
     * false.
     */
    String IMPORT_STORAGEPLACES_PATH = "import/storageplace/{language}/{wh}";

    /**
     * Both placeholders are int parameters written in decimal: listIndex 1 and mode 0 give
     * import/productselectionaddress/1/0.
     */
    String IMPORT_PRODUCTSELECTIONADDRESSES_PATH = "import/productselectionaddress/{listindex}/{mode}";

    String ENTITYTYPE_ALL_LIST_PATH = "entitytypeall";

    String ENTITYTYPE_LIST_PATH = "entitytype";

    /**
     * A fixed path with no key that returns a single EntityType, separate from the list endpoints.
     */
    String ENTITYTYPE_DEFAULT_PATH = "entitytypedefault";

    String ENTITYTYPE_PATH = "entitytype/{entitytype}";

    String ENTITYTYPE_SAVE_PATH = "entitytype";

    String ENTITYTYPE_DELETE_PATH = "entitytype/{entitytype}";

    /**
     * Entity lists and entity item lists are POSTed filter requests, each with an export twin that
     * reuses the same request and page types.
     */
    String ENTITYLIST_PATH = "entitieslist";

    String ENTITYLIST_EXPORT_PATH = "entitieslist/export";

    String ENTITYITEMLIST_PATH = "entityitemslist";

    /**
     * The only entity item path keyed by a UUID. It is read with a GET and returns the whole
     * List<EntityItem> for that entity rather than a page.
     */
    String ENTITYITEMLIST_ENTITY_PATH = "entityitemslist/{entityid}";

    String ENTITYITEMLIST_VIEWEXPIRATIONDATES_PATH = "entityitemslist/viewexpirationdates";

    String ENTITYITEMLIST_EXPORT_PATH = "entityitemslist/export";

    String ENTITYITEMLIST_DOCORDERINVOICE_PLACES_PATH = "entityitemslist/docorderinvoiceplaces";

    /**
     * Reserve lists are POSTed with a filter body, even though their method names start with get.
     */
    String ENTITYITEMLIST_RESERVE_PATH = "entityitemsinreservelist";

    String ENTITYITEMLIST_RESERVE_EXPORT_PATH = "entityitemsinreservelist/export";

    /**
     * entities receives the POSTed Entity on save; deletes go to entities/{id} with the entity
     * UUID.
     */
    String ENTITY_PATH = "entities";

    String ENTITY_NEXT_CODE_PATH = "entitiesnextcode";

    /**
     * length is an int, so a length of 5 yields entitiesnextcode/5, and the reply decodes into a
     * List<String>.
     */
    String ENTITY_NEXT_CODE_LIST_PATH = "entitiesnextcode/{length}";

    String INVENTORY_NEXT_CODE_PATH = "inventorynextcode";

    String ENTITY_DELETE_PATH = "entities/{id}";

    String PACKING_TYPE_ALL_LIST_PATH = "packingtypeall";

    String PACKING_TYPE_LIST_PATH = "packingtype";

    String PACKING_TYPE_PATH = "packingtype/{packingtype}";

    /**
     * The literal nextnumber segment sits at the same depth as {packingtype} in PACKING_TYPE_PATH.
     * The reply decodes into a bare Integer.
     */
    String PACKING_TYPE_NEXTNUMBER_PATH = "packingtype/nextnumber";

    String PACKING_TYPE_SAVE_PATH = "packingtype";

    String PACKING_TYPE_DELETE_PATH = "packingtype/{packingtype}";

    String PACKING_KIND_ALL_LIST_PATH = "packingkindall";

    String PACKING_KIND_LIST_PATH = "packingkind";

    String PACKING_KIND_PATH = "packingkind/{packingkind}";

    String PACKING_KIND_SAVE_PATH = "packingkind";

    String PACKING_KIND_DELETE_PATH = "packingkind/{packingkind}";

    String DELIVERYTYPE_LIST_PATH = "deliverytype";

    /**
     * Reading fills {deliverytype} from a String and deleting fills it from a UUID; both use this
     * one template.
     */
    String DELIVERYTYPE_PATH = "deliverytype/{deliverytype}";

    String DOCORDERTYPE_LIST_PATH = "docordertype";

    String DOCORDERTYPE_BY_OTYPE_LIST_PATH = "docordertypebytype/{otype}";

    String DOCORDERTYPE_PATH = "docordertype/{docordertype}";

    /**
     * {operationtype} is bound to a String here, while DOCORDERSTATUS_OPERATIONTYPE_LIST_PATH
     * fills its {otype} from an int.
     */
    String DOCORDERTYPE_OPERATIONTYPE_PATH = "docordertypeoperation/{operationtype}";

    String DOCORDERSTATUS_LIST_PATH = "docorderstatus";

    String DOCORDERSTATUS_OPERATIONTYPE_LIST_PATH = "docorderstatusoperationtype/{otype}";

    String DOCORDERSTATUS_PATH = "docorderstatus/{docorderstatus}";

    /**
     * One template for reading (GET) and deleting (DELETE) a DocOrder. Saving POSTs the whole
     * DocOrder to the bare docorder path and returns a ServerResponse<String>.
     */
    String DOCORDER_PATH = "docorder/{docorder}";

    String DOCORDER_SAVE_PATH = "docorder";

    /**
     * Comment updates POST a whole DocOrder to their own literal path and answer with
     * ServerResponse<Void>, unlike the full save, which answers with ServerResponse<String>.
     */
    String DOCORDER_UPDATE_COMMENTS_PATH = "docorder/comments";

    String DOCORDER_DELETE_PATH = "docorder/{docorder}";

    String DOCORDER_LIST_PATH = "docorderlist";

    /**
     * The orderbarcode lookups for doc orders, moving orders and invoices take a
     * FilteredTableRequest body but return a plain List, not a FilteredTableResponse page.
     */
    String DOCORDER_ORDERBARCODE_PATH = "docorder/orderbarcode";

    /**
     * Inventory analysis has its own path under docorderlist and the same request and page types
     * as the main doc order list.
     */
    String DOCORDER_INVENTORYANALYSIS_LIST_PATH = "docorderlist/inventoryanalysis";

    String DOCORDER_LIST_EXPORT_PATH = "docorderlist/export";

    /**
     * Moving orders have their own single-record, list, barcode and export paths, separate from
     * docorder/{docorder}, and decode into DocOrderMoving.
     */
    String DOCORDER_MOVING_PATH = "docordermoving/{docorder}";

    String DOCORDER_MOVING_LIST_PATH = "docordermovinglist";

    String DOCORDER_MOVING_ORDERBARCODE_PATH = "docordermoving/orderbarcode";

    String DOCORDER_MOVING_LIST_EXPORT_PATH = "docordermovinglist/export";

    /**
     * Invoices are read by UUID here. Save, update and close each POST a whole DocOrderInvoice to
     * their own literal path and return ServerResponse<String>.
     */
    String DOCORDER_INVOICE_PATH = "docorderinvoice/{docorderinvoiceid}";

    String DOCORDER_INVOICE_SAVE_PATH = "docorderinvoice";

    String DOCORDER_INVOICE_UPDATE_PATH = "docorderinvoice/update";

    String DOCORDER_INVOICE_CLOSE_PATH = "docorderinvoice/close";

    /**
     * Returns the List<StoragePlace> tied to the invoice whose UUID fills the placeholder.
     */
    String DOCORDER_INVOICE_PLACELIST_PATH = "docorderinvoice/placelist/{docorderinvoiceid}";

    /**
     * Each docorder/ action path below (close, cancel, cancelactivation, the finish and confirm
     * steps, shipment and closeshipment) is POSTed with the whole DocOrder and answered with
     * ServerResponse<String>. This interface doesn't enforce any order between them.
     */
    String DOCORDER_CLOSE_PATH = "docorder/close";

    String DOCORDER_CANCEL_PATH = "docorder/cancel";

    String DOCORDER_CANCELACTIVATION_PATH = "docorder/cancelactivation";

    /**
     * The two finish-gathering paths also carry an addgathering query flag: a true argument yields
     * docorder/finishgathering?addgathering=true.
     */
    String DOCORDER_FINISHGATHERING_PATH = "docorder/finishgathering";

    String DOCORDER_FINISHGATHERING_EMPLOYEE_PATH = "docorder/finishgatheringemployee";

    /**
     * A GET answered with a bare Boolean for the doc order UUID in the path.
     */
    String DOCORDER_NEEDANDALLOWADDGATHERING_PATH = "docorder/needandallowaddgathering/{docorder}";

    String DOCORDER_CONFIRMSELECTION_PATH = "docorder/confirmselection";

    String DOCORDER_CREATEASSIGNMENTSFORSHIPMENT_PATH = "docorder/createassignmentsforshipment";

    String DOCORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT_PATH = "docorder/createassignmentsforcontrolshipment";

    String DOCORDER_FINISHCONTROL_PATH = "docorder/finishcontrol";

    String DOCORDER_FINISHLOADING_PATH = "docorder/finishloading";

    String DOCORDER_SHIPMENT_PATH = "docorder/shipment";

    String DOCORDER_CLOSE_SHIPMENT_PATH = "docorder/closeshipment";

    String DOCORDER_CONFIRMINVENTORY_PATH = "docorder/confirminventory";

    String DOCORDERMOVING_CONFIRM_PATH = "docordermoving/confirm";

    /**
     * Four UUID segments in fixed order: product, warehouse, source area, target area. Retrofit
     * binds them by name, so the method's argument order need not follow the template, but none
     * may be null.
     */
    String DOCORDERMOVING_LIST_FORPRODUCT_PATH = "docordermovinglist/product/{productid}/{warehouseid}/{areafromid}/{areatoid}";

    /**
     * Same four-segment shape as the product variant, with a tare type UUID in the first slot.
     */
    String DOCORDERMOVING_LIST_FORTARE_PATH = "docordermovinglist/tare/{taretypeid}/{warehouseid}/{areafromid}/{areatoid}";

    String DOCORDER_INVOICE_LIST_PATH = "docorderinvoicelist";

    String DOCORDER_INVOICE_ORDERBARCODE_PATH = "docorderinvoice/orderbarcode";

    /**
     * Read with a GET that returns a bare Boolean for the invoice UUID.
     */
    String DOCORDER_INVOICE_ALLOWCORRECTION_PATH = "docorderinvoice/allowcorrection/{docorderinvoiceid}";

    String DOCORDER_INVOICE_LIST_EXPORT_PATH = "docorderinvoicelist/export";

    /**
     * Invoice expense lists return DocOrderInvoiceExpense pages and have an export twin at the
     * same path plus /export.
     */
    String DOCORDER_INVOICE_EXPENSE_LIST_PATH = "docorderinvoiceexpenselist";

    String DOCORDER_INVOICE_EXPENSE_EXPORT_PATH = "docorderinvoiceexpenselist/export";

    /**
     * Series are listed per product UUID and come back as a plain List.
     */
    String SERIES_PRODUCT_LIST_PATH = "series/{productid}";

    /**
     * GET and DELETE for one contract share this template, and both fill {id} from a UUID; saving
     * POSTs to the bare counterpartycontract path.
     */
    String COUNTERPARTY_CONTRACT_PATH = "counterpartycontract/{id}";

    String COUNTERPARTY_CONTRACT_SAVE_PATH = "counterpartycontract";

    String COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST_PATH = "counterpartycontractcounterparty/{counterpartyid}";

    /**
     * Keyed by a counterparty UUID under the placeholder {cid}; returns
     * CounterpartyAllowMoreReceipted records as a plain List.
     */
    String COUNTERPARTY_ALLOW_MORE_RECEIPTED_LIST_PATH = "counterpartyallowmorereceipted/{cid}";

    String COUNTERPARTY_CONSIGNEE_COUNTERPARTY_LIST_PATH = "counterpartyconsigneecounterparty/{counterpartyid}";

    String COUNTERPARTY_CONSIGNEE_SAVE_PATH = "counterpartyconsignee";

    String COUNTERPARTY_CONSIGNEE_DELETE_PATH = "counterpartyconsignee/{ccid}";

    String WORKFLOW_LIST_PATH = "workflow";

    /**
     * A workflow is read by a pair of UUIDs, workflow then warehouse, and both are needed to build
     * the URL.
     */
    String WORKFLOW_PATH = "workflow/{wfid}/{whid}";

    /**
     * {dotid} is bound to a String and {whid} to a UUID.
     */
    String WORKFLOW_DOCORDER_TYPE_LIST_PATH = "workflowlist/{dotid}/{whid}";

    String STEP_WORKFLOW_LIST_PATH = "worflowstep/{wfid}";

    /**
     * Reading step configs needs both the step and the warehouse UUIDs. Saving POSTs the whole
     * List<StepConfig> to stepconfig/{sid}, which has no warehouse segment.
     */
    String STEPCONFIG_LIST_PATH = "stepconfig/{sid}/{warehouseid}";

    String STEPCONFIG_SAVE_PATH = "stepconfig/{sid}";

    String TASK_PATH = "task/{id}";

    /**
     * Loads a single Task keyed by an invoice UUID rather than a task UUID.
     */
    String TASK_INVOICE_PATH = "taskinvoice/{invoiceid}";

    /**
     * The plain and employee saves POST an Assignment and answer ServerResponse<Void>. The
     * replenishment, movement, movement-tare and both finish-control paths also POST an Assignment
     * but answer ServerResponse<String>.
     */
    String ASSIGNMENT_SAVE_PATH = "assignment";

    String ASSIGNMENT_EMPLOYEE_SAVE_PATH = "assignment/employee";

    String ASSIGNMENT_DELETE_PATH = "assignment/{assignment}";

    String ASSIGNMENT_REPLENISHMENT_INSERT_PATH = "assignment/replenishment";

    /**
     * Regulatory replenishment is the exception among the assignment inserts: its body is a
     * FilteredTableRequest rather than an Assignment.
     */
    String ASSIGNMENT_REGULATORY_REPLENISHMENT_INSERT_PATH = "assignment/regulatoryreplenishment";

    String ASSIGNMENT_MOVEMENT_INSERT_PATH = "assignment/movement";

    String ASSIGNMENT_MOVEMENT_TARE_INSERT_PATH = "assignment/movementtare";

    String ASSIGNMENT_FINISH_CONTROL_PATH = "assignment/finishcontrol";

    String ASSIGNMENT_FINISH_CONTROL_WITHCORRECTION_PATH = "assignment/finishcontrolwithcorrection";

    String ASSIGNMENT_DOCORDERINVOICE_LIST_PATH = "assignmentinvoice/{invoiceid}";

    String TASK_EMPLOYEE_WORK_SAVE_PATH = "taskemployeework";

    String TASK_STEP_EMPLOYEE_SAVE_PATH = "taskstepemployee";

    String TASK_ENTITY_SAVE_PATH = "taskentity";

    String TASK_ENTITY_DELETE_PATH = "taskentity/{tid}/{eid}";

    /**
     * A GET returns the task entities for the invoice. A POST to the same template adds a
     * FilteredTableRequest body and still returns a plain List.
     */
    String TASK_ENTITY_INVOICE_LIST_PATH = "taskentityinvoice/{invoiceid}";

    String TASK_ENTITY_ORDER_LIST_PATH = "taskentityorder/{orderid}";

    String TASK_ENTITY_PATH = "taskentity/{taskid}/{entityid}";

    String TASK_ORDER_ITEM_INVOICE_LIST_PATH = "taskorderiteminvoice/{invoiceid}";

    String TASK_ORDER_ITEM_ORDER_LIST_PATH = "taskorderitemorder/{orderid}";

    String TASK_ORDER_ITEM_INVOICE_EXPENSE_LIST_PATH = "taskorderiteminvoiceexpense/{invoiceid}";

    /**
     * The order-item and tare shortage lists are POSTed filter requests returning pages of
     * TaskOrderItemShortage and TaskTareShortage.
     */
    String TASK_ORDER_ITEM_SHORTAGE_LIST_PATH = "taskorderitemshortagelist";

    String TASK_TARE_SHORTAGE_LIST_PATH = "tasttarelist";

    String TASK_TARE_INVOICE_LIST_PATH = "tasktareinvoice/{invoiceid}";

    String TASK_TARE_ORDER_LIST_PATH = "tasktareorder/{orderid}";

    String TASK_TARE_EXPENSE_INVOICE_LIST_PATH = "tasktareinvoiceexpense/{invoiceid}";

    /**
     * A GET reads the ControlList by UUID. A POST sends a FilteredTableRequest to the same URL and
     * also decodes into a ControlList.
     */
    String CONTROLLIST_PATH = "controllist/{controllist}";

    /**
     * Finishing quantities and saving items POST a ControlListItem; the inventory variants do the
     * same under controllistitem/inventory.
     */
    String CONTROLLIST_ITEM_FINISHQUANTITY_SAVE_PATH = "controllistitem/finishquantity";

    String CONTROLLIST_ITEM_SAVE_PATH = "controllistitem";

    String CONTROLLIST_ITEM_DELETE_PATH = "controllistitem/{itemid}";

    String CONTROLLIST_ITEM_INVENTORY_SAVE_PATH = "controllistitem/inventory";

    String CONTROLLIST_ITEM_FINISHQUANTITY_INVENTORY_SAVE_PATH = "controllistitem/inventory/finishquantity";

    String CONTROLLIST_ITEM_INVENTORY_DELETE_PATH = "controllistitem/inventory/{itemid}";

    String CONTROLLIST_ITEM_HISTORY_INVOICE_LIST_PATH = "controllistitemhistory/{invoiceid}";

    /**
     * controllistitem/{orderid} and CONTROLLIST_ITEM_DELETE_PATH, controllistitem/{itemid}, share
     * a shape. A GET lists ControlListItemInventory records for an order, and a DELETE removes one
     * item.
     */
    String CONTROLLIST_ITEM_ORDER_LIST_PATH = "controllistitem/{orderid}";

    String CONTROLLIST_ITEM_INVENTORY_LIST_PATH = "controllistiteminventorylist";

    /**
     * Difference list for one order, read with a GET and returned whole as a List.
     */
    String CONTROLLIST_ITEM_INVENTORY_ORDER_DIFFERENCE_LIST_PATH = "controllistiteminventorylist/difference/{orderid}";

    String CONTROLLIST_ITEM_INVENTORY_LIST_EXPORT_PATH = "controllistiteminventorylist/export";

    /**
     * Used by a bodiless POST; the inventory UUID in the path is the only input.
     */
    String CONTROLLIST_ITEM_INVENTORY_SETDEFAULT_PATH = "controllistitem/setdefault/{inventoryid}";

    /**
     * Print paths put a caller-supplied language String ahead of the task or invoice UUID and
     * answer with a raw ResponseBody. A language of en and a task id give
     * print/taskproducts/en/<task uuid>.
     */
    String PRINT_TASK_PRODUCTS_PATH = "print/taskproducts/{language}/{taskid}";

    String PRINT_INVOICE_PATH = "print/invoice/{language}/{taskid}";

    String PRINT_PICKLISTITEM_GATHERING_INVOICE_PATH = "print/picklistitemsgathering/{language}/{invoiceid}";

    /**
     * The notoriety and difference prints also take a visible query flag; the act print takes
     * none.
     */
    String PRINT_INVENTORY_NOTORIETY_PATH = "print/inventory/notoriety/{language}/{taskid}";

    String PRINT_INVENTORY_ACT_PATH = "print/inventory/act/{language}/{taskid}";

    String PRINT_INVENTORY_DIFFERENCE_PATH = "print/inventory/difference/{language}/{taskid}";

    /**
     * These label paths are sent through RetrofitHelper.getPrintInstance(), so they resolve against
     * the print server URL. The methods that use them send no Cookie header.
     */
    String PRINT_ENTITIES_PATH = "label/entities";

    String PRINT_ENTITY_PATH = "label/entity";

    String PRINT_WEIGHT_PATH = "label/weight";

    String PRINT_PLACE_PATH = "label/place";

    /**
     * Most pick list item actions POST one PickListItem. Confirm, save and correction return
     * ServerResponse<String>, while cancel, confirm preparation and employee return
     * ServerResponse<Void>. The replenishment cancel sends no item at all.
     */
    String PICKLISTITEM_CONFIRM_PATH = "picklistitem/confirm";

    String PICKLISTITEM_CANCEL_PATH = "picklistitem/cancel";

    String PICKLISTITEM_CANCEL_REPLENISHMENT_PATH = "picklistitem/cancelreplenishment";

    String PICKLISTITEM_CONFIRM_PREPARATION_PATH = "picklistitem/confirmpreparation";

    String PICKLISTITEM_EMPLOYEE_PATH = "picklistitem/employee";

    String PICKLISTITEM_PATH = "picklistitem";

    String PICKLISTITEM_CORRECTION_PATH = "picklistitem/correction";

    String PICKLISTITEM_LIST_PATH = "picklistitemlist";

    String PICKLISTITEM_LIST_EXPORT_PATH = "picklistitemlist/export";

    String PICKLISTITEM_REPLENISHMENT_LIST_PATH = "picklistitemreplenishmentlist";

    String PICKLISTITEM_REPLENISHMENT_LIST_EXPORT_PATH = "picklistitemreplenishmentlist/export";

    /**
     * statusid and typeid are ints, so status 2 gives picklistiteminvoicestatus/<invoice uuid>/2.
     * The type variant returns PickListItemExpense records instead of PickListItem.
     */
    String PICKLISTITEM_INVOICE_STATUS_LIST_PATH = "picklistiteminvoicestatus/{invoiceid}/{statusid}";

    String PICKLISTITEM_INVOICE_TYPE_LIST_PATH = "picklistiteminvoicetype/{invoiceid}/{typeid}";

    /**
     * Tare pick list items mirror the product ones. The plain tare save returns
     * ServerResponse<Void> rather than ServerResponse<String>, and there is no correction or
     * replenishment path.
     */
    String PICKLISTTAREITEM_CONFIRM_PATH = "picklisttareitem/confirm";

    String PICKLISTTAREITEM_CANCEL_PATH = "picklisttareitem/cancel";

    String PICKLISTTAREITEM_EMPLOYEE_PATH = "picklisttareitem/employee";

    String PICKLISTTAREITEM_PATH = "picklisttareitem";

    String PICKLISTTAREITEM_INVOICE_STATUS_LIST_PATH = "picklisttareiteminvoicestatus/{invoiceid}/{statusid}";

    String PICKLISTTAREITEM_INVOICE_TYPE_LIST_PATH = "picklisttareiteminvoicetype/{invoiceid}/{typeid}";

    String PICKLISTTAREITEM_LIST_PATH = "picklisttareitemlist";

    String PICKLISTTAREITEM_LIST_EXPORT_PATH = "picklisttareitemlist/export";

    /**
     * Three scopes: by product, by product and affiliate, and by product and warehouse. In the
     * scoped forms the second placeholder is bound to a String argument and inserted as given.
     */
    String PRODUCTSELECTIONADDRESS_PRODUCT_LIST_PATH = "productselectionaddress/product/{prodid}";

    String PRODUCTSELECTIONADDRESS_PRODUCTAFFILIATE_LIST_PATH = "productselectionaddress/productaffiliate/{prodid}/{aid}";

    String PRODUCTSELECTIONADDRESS_PRODUCTWAREHOUSE_LIST_PATH = "productselectionaddress/productwarehouse/{prodid}/{whid}";

    /**
     * {otype} is bound to a String here, unlike the int otype used by the doc order type and
     * status lookups.
     */
    String ORDERITEM_EXPENSE_ORDER_LIST_PATH = "orderitemexpense/{orderid}/{otype}";

    String ORDERTARE_EXPENSE_ORDER_LIST_PATH = "ordertareexpense/{orderid}/{otype}";

    String STATICROUTE_SAVE_PATH = "staticroute";

    /**
     * GET and DELETE for one static route share this template; the list is a plain GET at
     * staticroutelist, and saving POSTs to staticroute.
     */
    String STATICROUTE_PATH = "staticroute/{srid}";

    String STATICROUTE_LIST_PATH = "staticroutelist";

    /**
     * Delivery types are saved here by POST, and deliverytypelist holds the filtered list.
     * DELIVERYTYPE_PATH serves GET by String and DELETE by UUID.
     */
    String DELIVERYTYPE_SAVE_PATH = "deliverytype";

    String DELIVERYTYPE_FILTERED_LIST_PATH = "deliverytypelist";

    /**
     * The start and finish product summaries and the storage-place summary each POST a DocOrder
     * and return a plain List rather than a page.
     */
    String PRODUCTSUMMARY_INVENTORYDOCORDER_STARTLIST_PATH = "productsummary/startlistforinventory";

    String PRODUCTSUMMARY_INVENTORYDOCORDER_FINISHLIST_PATH = "productsummary/finishlistforinventory";

    String STORAGEPLACEPRODUCTSUMMARY_INVENTORYDOCORDER_LIST_PATH = "storageplaceproductsummary/startlistforinventory";

    /**
     * The operativeness list and its export reuse the list-plus-export layout, with pages of
     * WarehouseOperativeness.
     */
    String WAREHAUSEOPERATIVENESS_LIST_PATH = "warehouseoperativenesslist";

    String WAREHAUSEOPERATIVENESS_LIST_EXPORT_PATH = "warehouseoperativenesslist/export";

    /**
     * Statement reports are all driven by a FilteredTableRequest body. List and export return
     * pages, the detail path returns a plain List, and the total path returns a single
     * StatementOfProductInStorageAreaTotal.
     */
    String STATEMENTOFPRODUCTINSTORAGEAREA_LIST_PATH = "statementofproductinstoragearealist";

    String STATEMENTOFPRODUCTINSTORAGEAREA_LIST_EXPORT_PATH = "statementofproductinstoragearealist/export";

    String STATEMENTOFPRODUCTINSTORAGEAREADETAIL_LIST_PATH = "statementofproductinstorageareadetaillist";

    String STATEMENTOFPRODUCTINSTORAGEAREA_TOTAL_PATH = "statementofproductinstorageareatotal";

    String CORRECTIONLIST_PATH = "correctionlist";

    String CORRECTIONLIST_EXPORT_PATH = "correctionlist/export";

    /**
     * Saving POSTs a List<Correction> as one body. The docorderinvoice variant POSTs one
     * Correction and returns ServerResponse<String>.
     */
    String CORRECTIONLIST_SAVE_PATH = "correction";

    String CORRECTION_DOCORDERINVOICE_SAVE_PATH = "correction/docorderinvoice";

    String TARECORRECTIONLIST_PATH = "tarecorrectionlist";

    String TARECORRECTIONLIST_EXPORT_PATH = "tarecorrectionlist/export";

    String TARECORRECTION_DOCORDERINVOICE_SAVE_PATH = "tarecorrection/docorderinvoice";

    String TAREPLACE_LIST_PATH = "tareplacelist";

    /**
     * Report listing and export are POSTed filters. Resend POSTs one Exchange1CReport and decodes
     * the reply as a bare String.
     */
    String EXCHANGE1CREPORT_PATH = "exchange1creport";

    String EXCHANGE1CREPORT_EXPORT_PATH = "exchange1creport/export";

    String EXCHANGE1CREPORT_RESEND_PATH = "exchange1creport/resend";

    String MODELMETADATA_LIST_PATH = "modelmetadatalist";

    String MODELMETADATA_PATH = "modelmetadata";

    /**
     * savedfilter/{modelmetadataid} and SAVEDFILTER_DELETE_PATH, savedfilter/{savedfilterid}, have
     * the same shape. The GET fills it with a model metadata UUID and the DELETE with a saved
     * filter UUID.
     */
    String SAVEDFILTER_PATH = "savedfilter/{modelmetadataid}";

    String SAVEDFILTER_SAVE_PATH = "savedfilter";

    String SAVEDFILTER_DELETE_PATH = "savedfilter/{savedfilterid}";

    String COMPARISON_OF_BALANCES_LIST = "comparisonofbalanceslist";

    /**
     * GET and DELETE share this template. Cancel and confirm put the same UUID under their own
     * literal segment and are sent as bodiless POSTs.
     */
    String CORRECTIONDOCORDERINVOICE_PATH = "correctiondocorderinvoice/{correctiondocorderinvoiceid}";

    String CORRECTIONDOCORDERINVOICE_SAVE_PATH = "correctiondocorderinvoice";

    String CORRECTIONDOCORDERINVOICE_DELETE_PATH = "correctiondocorderinvoice/{correctiondocorderinvoiceid}";

    String CORRECTIONDOCORDERINVOICE_CANCEL_PATH = "correctiondocorderinvoice/cancel/{correctiondocorderinvoiceid}";

    String CORRECTIONDOCORDERINVOICE_CONFIRM_PATH = "correctiondocorderinvoice/confirm/{correctiondocorderinvoiceid}";

    String CORRECTIONDOCORDERINVOICE_LIST_PATH = "correctiondocorderinvoicelist";

    String CORRECTIONDOCORDERINVOICE_LIST_EXPORT_PATH = "correctiondocorderinvoicelist/export";

    /**
     * Per-invoice corrections are read by GET as a plain List; the literal export segment at the
     * same depth is POSTed instead.
     */
    String CORRECTIONDOCORDERINVOICE_INVOICE_LIST_PATH = "correctiondocorderinvoicelist/{invoiceid}";

    /**
     * The item and tare correction cancels POST the correction object itself and return
     * ServerResponse<String>.
     */
    String CORRECTIONITEM_CANCEL_PATH = "correctionitem/cancel";

    String CORRECTIONTARE_CANCEL_PATH = "correctiontare/cancel";

    /**
     * GET and DELETE share route/{routeid}. Save and cancel POST a whole Route and return
     * ServerResponse<String>.
     */
    String ROUTE_PATH = "route/{routeid}";

    String ROUTE_SAVE_PATH = "route";

    String ROUTE_DELETE_PATH = "route/{routeid}";

    String ROUTE_CANCEL_PATH = "route/cancel";

    String ROUTE_LIST_PATH = "routelist";

    String ROUTE_LIST_EXPORT_PATH = "routelist/export";

    /**
     * Persons follow the filtered-list, export, read, save and delete layout; the save returns
     * ServerResponse<String>.
     */
    String PERSON_LIST_PATH = "personlist";

    String PERSON_LIST_EXPORT_PATH = "personlist/export";

    String PERSON_PATH = "person/{personid}";

    String PERSON_SAVE_PATH = "person";

    String PERSON_DELETE_PATH = "person/{personid}";

    /**
     * Area settings are listed by a POSTed filter, saved by POST and deleted by UUID under
     * assignmentareassettings/{id}.
     */
    String ASSIGNMENT_AREAS_SETTINGS_LIST_PATH = "assignmentareassettingslist";

    String ASSIGNMENT_AREAS_SETTINGS_SAVE_PATH = "assignmentareassettings";

    String ASSIGNMENT_AREAS_SETTINGS_DELETE_PATH = "assignmentareassettings/{id}";

    /**
     * Both pick place paths take one POSTed PickListItem and answer with a List<PickListItem>.
     */
    String PICKLISTITEM_BUFFER_PLACE = "pickbufferplace";

    String PICKLISTITEM_NEXT_PLACE = "picknextplace";

    /**
     * Used by a bodiless POST. The session id String goes into the path, and the caller's cookie
     * is a separate argument carried in the header.
     */
    String SESSIONS_DESTROY = "sessions/destroy/{sessionid}";

    @GET
    Call<ResponseBody> getRawResponse(@Header("Cookie") String token, @Url String url);

    /**
     * Sends a GET to the base URL with lang as a query parameter, so lang en gives <base>?lang=en.
     * A null language drops the parameter and a null cookie drops the header. The reply stays a
     * raw ResponseBody for the caller to inspect.
     */
    @GET(CHECK_AUTH_PATH)
    Call<ResponseBody> getCheckAuth(@Header("Cookie") String mJSESSIONID, @Query("lang") String language);

    @FormUrlEncoded
    @POST(AUTH_PATH)
    Call<ServerResponse<User>> postAuth(@Field("username") String username, @Field("password") String password);

    /**
     * Needs only the login, which is sent in the path; no cookie is attached.
     */
    @GET(EMPLOYE_RESTOREPASS_PATH)
    Call<ServerResponse<Void>> getRequestRestoreCode(@Path("login") String login);

    /**
     * The first of many calls whose only argument is the Cookie header value, sent verbatim. A
     * null string makes Retrofit omit the header rather than fail.
     */
    @GET(METERUNIT_LIST_PATH)
    Call<List<Unit>> getMeterUnits(@Header("Cookie") String token);

    @GET(PRODUCT_TYPE_PATH)
    Call<List<ProductType>> getProductTypes(@Header("Cookie") String token);

    @GET(PRODUCT_PACKINGS_PATH)
    Call<List<Packing>> getProductPackings(@Header("Cookie") String cookie, @Path("prodid") UUID prodid);

    /**
     * Returns a bare Double rather than a ServerResponse wrapper.
     */
    @GET(PRODUCT_PACKING_WEIGHT_PATH)
    Call<Double> getProductPackingWeight(@Header("Cookie") String mJSESSIONID, @Path("prodid") UUID id);

    /**
     * {type} is a String inserted into the path, while the FilteredTableRequest goes in the body
     * through the instance's converter.
     */
    @POST(REPORTS_PRODUCT_REMAINDERS_PATH)
    Call<FilteredTableResponse<Product>> postReportsProductRemaindersList(@Header("Cookie") String cookie,
            @Path("type") String type,
            @Body FilteredTableRequest request);

    @POST(LINKING_GOODS_TO_WAREHOUSE_LOCATIONS_PRODUCT_PATH)
    Call<FilteredTableResponse<Product>> postProductToLinkingGoodsList(@Header("Cookie") String cookie,
            @Path("type") String type,
            @Body FilteredTableRequest request);

    /**
     * getTareTypeList, getTareTypeAllList and getTareTypeActiveList differ only in the literal
     * path each one GETs; all three return a List<TareType>.
     */
    @GET(TARETYPE_LIST_PATH)
    Call<List<TareType>> getTareTypeList(@Header("Cookie") String token);

    @GET(TARETYPE_ALL_LIST_PATH)
    Call<List<TareType>> getTareTypeAllList(@Header("Cookie") String token);

    @GET(TARETYPE_ACTIVE_LIST_PATH)
    Call<List<TareType>> getTareTypeActiveList(@Header("Cookie") String cookie);

    @GET(TARETYPE_PATH)
    Call<TareType> getTareType(@Header("Cookie") String token, @Path("taretype") UUID id);

    /**
     * Save and delete answer with ServerResponse<Void>, so no payload beyond the wrapper is
     * decoded.
     */
    @POST(TARETYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postTareType(@Header("Cookie") String token, @Body TareType tareType);

    @DELETE(TARETYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteTareType(@Header("Cookie") String token, @Path("taretype") UUID id);

    @GET(PRODUCT_PATH)
    Call<Product> getProduct(@Header("Cookie") String token, @Path("prodid") UUID id);

    /**
     * Looks a product up by a String key placed in the path after percent-encoding. The result is
     * the same Product type as the UUID lookup.
     */
    @GET(PRODUCT_ARTICLE_PATH)
    Call<Product> getProductByArticle(@Header("Cookie") String token, @Path("articule") String article);

    @GET(PRODUCT_WEIGHT_EAN_LIST_PATH)
    Call<List<WeightEANExport>> getWeightEanListExport(@Header("Cookie") String token);

    /**
     * Saving a product returns ServerResponse<String>, while deleting returns
     * ServerResponse<Void>.
     */
    @POST(PRODUCT_SAVE_PATH)
    Call<ServerResponse<String>> postProduct(@Header("Cookie") String token, @Body Product product);

    @DELETE(PRODUCT_DELETE_PATH)
    Call<ServerResponse<Void>> deleteProduct(@Header("Cookie") String token, @Path("prodid") UUID id);

    /**
     * The list and its export take the same arguments; only the literal export segment in the URL
     * differs.
     */
    @POST(PRODUCT_LIST_PATH)
    Call<FilteredTableResponse<Product>> postProductList(@Header("Cookie") String cookie, @Path("type") String type,
            @Body FilteredTableRequest request);

    @POST(PRODUCT_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Product>> postProductListExport(@Header("Cookie") String cookie,
            @Path("type") String type,
            @Body FilteredTableRequest request);

    /**
     * The RequestBody is sent as it is, so the caller controls both its media type and its
     * content.
     */
    @POST(IMPORT_PRODUCT_PATH)
    Call<ServerResponse<String>> importProducts(@Header("Cookie") String cookie, @Body RequestBody file);

    @POST(IMPORT_PRODUCT_PACKING_PATH)
    Call<ServerResponse<String>> importProductsPacking(@Header("Cookie") String mJSESSIONID, @Body RequestBody file);

    @POST(IMPORT_PRODUCT_WEIGHT_EAN_PATH)
    Call<ServerResponse<String>> importProductsWeightEan(@Header("Cookie") String mJSESSIONID, @Body RequestBody file);

    /**
     * placeId fills {placeid} and selectionAddress is written as true or false in the next
     * segment, for example import/productbalance/<uuid>/false.
     */
    @POST(IMPORT_PRODUCTBALANCE_PATH)
    Call<ServerResponse<String>> importProductBalance(@Header("Cookie") String cookie, @Path("placeid") UUID placeId,
            @Path("selectionaddress") boolean selectionAddress, @Body RequestBody file);

    @POST(COUNTERPARTY_LIST_PATH)
    Call<FilteredTableResponse<Counterparty>> postCounterpartyList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(COUNTERPARTY_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Counterparty>> postCounterpartyListExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @GET(COUNTERPARTY_PATH)
    Call<Counterparty> getCounterparty(@Header("Cookie") String token, @Path("cpid") UUID id);

    @GET(COUNTERPARTY_EMPLOYEES_PATH)
    Call<List<Counterparty>> getCounterpartyEmployees(@Header("Cookie") String token);

    @GET(ADD_GATHERING_CUSTOMERS_PATH)
    Call<List<Counterparty>> getAddGatheringCustomersRequest(@Header("Cookie") String token);

    /**
     * Both the POST and the DELETE of a counterparty answer ServerResponse<Void>.
     */
    @POST(COUNTERPARTY_SAVE_PATH)
    Call<ServerResponse<Void>> postSaveCounterparty(
            @Header("Cookie") String token,
            @Body Counterparty counterparty);

    @DELETE(COUNTERPARTY_DELETE_PATH)
    Call<ServerResponse<Void>> deleteCounterparty(@Header("Cookie") String token, @Path("cpid") UUID id);

    @POST(PARTNER_LIST_PATH)
    Call<FilteredTableResponse<Partner>> postPartnerList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(PARTNER_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Partner>> postPartnerListExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @GET(PARTNER_PATH)
    Call<Partner> getPartner(@Header("Cookie") String token, @Path("partnerid") UUID id);

    /**
     * Unlike the counterparty save, the partner save returns ServerResponse<String>.
     */
    @POST(PARTNER_SAVE_PATH)
    Call<ServerResponse<String>> postPartner(@Header("Cookie") String token, @Body Partner partner);

    @DELETE(PARTNER_DELETE_PATH)
    Call<ServerResponse<Void>> deletePartner(@Header("Cookie") String token, @Path("partnerid") UUID id);

    @GET(SALEPOINT_PATH)
    Call<SalePoint> getSalePoint(@Header("Cookie") String token, @Path("id") UUID id);

    /**
     * The partner UUID comes from a parameter named uuid but fills {partnerid}, since Retrofit
     * matches by the annotation name.
     */
    @GET(SALEPOINT_PARTNER_LIST_PATH)
    Call<List<SalePoint>> getSalePointsListForPartner(@Header("Cookie") String mJSESSIONID,
            @Path("partnerid") UUID uuid);

    /**
     * Needs only the cookie; the answer is a bare Boolean.
     */
    @GET(SALEPOINTSEXISTS_PATH)
    Call<Boolean> salePointsExists(@Header("Cookie") String mJSESSIONID);

    @POST(EMPLOYEE_LIST_PATH)
    Call<FilteredTableResponse<Employee>> postEmployeeList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    /**
     * Same request and page types as postEmployeeList, sent to employeewithuserslist.
     */
    @POST(EMPLOYEE_WITH_USER_LIST_PATH)
    Call<FilteredTableResponse<Employee>> postEmployeeWithUserList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(EMPLOYEE_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Employee>> postEmployeeListExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @GET(EMPLOYEE_PATH)
    Call<Employee> getEmployee(@Header("Cookie") String token, @Path("empid") UUID id);

    @POST(EMPLOYEE_SAVE_PATH)
    Call<ServerResponse<Void>> postEmployee(@Header("Cookie") String token, @Body Employee employee);

    @DELETE(EMPLOYEE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteEmployee(@Header("Cookie") String token, @Path("empid") UUID id);

    /**
     * Sends the whole Employee to the permissions path rather than to the employee save path.
     */
    @POST(EMPLOYEE_PERMISSIONS_PATH)
    Call<ServerResponse<Void>> postEmployeePermissions(@Header("Cookie") String token, @Body Employee employee);

    @GET(POSITION_LIST_PATH)
    Call<List<Position>> getPositions(@Header("Cookie") String token);

    /**
     * A GET keyed by employee UUID and answered with ServerResponse<Void>. Unlike
     * getRequestRestoreCode, it carries the cookie.
     */
    @GET(EMPLOYE_MAKERESTORECODE_PATH)
    Call<ServerResponse<Void>> getMakeRestoreCodeRequest(@Header("Cookie") String token, @Path("empid") UUID id);

    @POST(EMPLOYEE_RESTOREPASSWORD_PATH)
    Call<ServerResponse<Void>> postRestorePassword(@Body RestorePasswordInfo restorePasswordInfo);

    @GET(AFFILIATE_TYPE_LIST_PATH)
    Call<List<AffiliateType>> getAffiliateTypeList(@Header("Cookie") String token);

    @GET(AFFILIATE_TYPE_ALL_LIST_PATH)
    Call<List<AffiliateType>> getAffiliateTypeAllList(@Header("Cookie") String token);

    @GET(AFFILIATE_TYPE_PATH)
    Call<AffiliateType> getAffiliateType(@Header("Cookie") String token, @Path("aftype") UUID id);

    @POST(AFFILIATE_TYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postAffiliateType(@Header("Cookie") String token, @Body AffiliateType affiliateType);

    @DELETE(AFFILIATE_TYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteAffiliateType(@Header("Cookie") String token, @Path("aftype") UUID id);

    @GET(AFFILIATE_ALL_LIST_PATH)
    Call<List<Affiliate>> getAffiliateAllList(@Header("Cookie") String token);

    @GET(AFFILIATE_LIST_PATH)
    Call<List<Affiliate>> getAffiliateList(@Header("Cookie") String token);

    /**
     * The employee UUID fills the affiliateemp path, and the result is a List<Affiliate>.
     */
    @GET(AFFILIATE_LIST_FOR_EMPLOYEE_PATH)
    Call<List<Affiliate>> getAffiliateForEmployeeList(@Header("Cookie") String token, @Path("empid") UUID id);

    @GET(AFFILIATE_PATH)
    Call<Affiliate> getAffiliate(@Header("Cookie") String token, @Path("affiliate") UUID id);

    @POST(AFFILIATE_SAVE_PATH)
    Call<ServerResponse<Void>> postAffiliate(@Header("Cookie") String token, @Body Affiliate affiliate);

    @DELETE(AFFILIATE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteAffiliate(@Header("Cookie") String token, @Path("affiliate") UUID id);

    @GET(DELIVERY_ZONE_LIST_PATH)
    Call<List<DeliveryZone>> getDeliveryZoneList(@Header("Cookie") String token);

    @GET(DELIVERY_ZONE_PATH)
    Call<DeliveryZone> getDeliveryZone(@Header("Cookie") String token, @Path("dzid") UUID id);

    @POST(DELIVERY_ZONE_SAVE_PATH)
    Call<ServerResponse<Void>> postDeliveryZone(@Header("Cookie") String token, @Body DeliveryZone deliveryZone);

    @DELETE(DELIVERY_ZONE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteDeliveryZone(@Header("Cookie") String token, @Path("dzid") UUID id);

    @GET(VEHICLE_LIST_PATH)
    Call<List<Vehicle>> getVehicleList(@Header("Cookie") String token);

    /**
     * Filtered vehicles go to vehiclelist and come back as a page, unlike the plain
     * getVehicleList.
     */
    @POST(VEHICLE_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<Vehicle>> postVehicleFilteredList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @GET(VEHICLE_PATH)
    Call<Vehicle> getVehicle(@Header("Cookie") String token, @Path("vid") UUID id);

    @POST(VEHICLE_SAVE_PATH)
    Call<ServerResponse<Void>> postVehicle(@Header("Cookie") String token, @Body Vehicle vehicle);

    @DELETE(VEHICLE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteVehicle(@Header("Cookie") String token, @Path("vid") UUID id);

    @GET(WAREHOUSE_ALL_LIST_PATH)
    Call<List<Warehouse>> getWarehouseAllList(@Header("Cookie") String token);

    @GET(WAREHOUSE_LIST_PATH)
    Call<List<Warehouse>> getWarehouseList(@Header("Cookie") String token);

    /**
     * The single-affiliate form takes a UUID; the plural forms below take one pre-built String in
     * {aids}.
     */
    @GET(WAREHOUSE_FOR_AFFILIATE_LIST_PATH)
    Call<List<Warehouse>> getWarehouseListForAffiliate(@Header("Cookie") String token, @Path("aid") UUID id);

    @GET(WAREHOUSE_FOR_AFFILIATES_LIST_PATH)
    Call<List<Warehouse>> getWarehouseListForAffiliates(@Header("Cookie") String token, @Path("aids") String aids);

    /**
     * Takes the same {aids} String as getWarehouseListForAffiliates but is sent to
     * warehousewmsaffiliates.
     */
    @GET(WAREHOUSE_WMS_FOR_AFFILIATES_LIST_PATH)
    Call<List<Warehouse>> getWarehouseWmsListForAffiliates(@Header("Cookie") String token, @Path("aids") String aids);

    @GET(WAREHOUSE_PATH)
    Call<Warehouse> getWarehouse(@Header("Cookie") String token, @Path("warehouse") UUID id);

    @POST(WAREHOUSE_SAVE_PATH)
    Call<ServerResponse<Void>> postWarehouse(@Header("Cookie") String token, @Body Warehouse warehouse);

    @DELETE(WAREHOUSE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteWarehouse(@Header("Cookie") String token, @Path("warehouse") UUID id);

    @GET(RETAILWAREHOUSE_ALL_LIST_PATH)
    Call<List<RetailWarehouse>> getRetailWarehouseAllList(@Header("Cookie") String token);

    @GET(RETAILWAREHOUSE_LIST_PATH)
    Call<List<RetailWarehouse>> getRetailWarehouseList(@Header("Cookie") String token);

    /**
     * POSTs a filter to retailwarehouseall, the same URL that getRetailWarehouseAllList reads with
     * GET. The verb decides which answer comes back: a page here, a List there.
     */
    @POST(RETAILWAREHOUSE_ALL_LIST_PATH)
    Call<FilteredTableResponse<RetailWarehouse>> postRetailWarehouseList(@Header("Cookie") String token,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(RETAILWAREHOUSE_FOR_AFFILIATE_LIST_PATH)
    Call<List<RetailWarehouse>> getRetailWarehouseListForAffiliate(@Header("Cookie") String token,
            @Path("aid") UUID id);

    @GET(RETAILWAREHOUSE_PATH)
    Call<RetailWarehouse> getRetailWarehouse(@Header("Cookie") String token, @Path("retailwarehouse") UUID id);

    @POST(RETAILWAREHOUSE_SAVE_PATH)
    Call<ServerResponse<Void>> postRetailWarehouse(@Header("Cookie") String token,
            @Body RetailWarehouse retailWarehouse);

    @DELETE(RETAILWAREHOUSE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteRetailWarehouse(@Header("Cookie") String token, @Path("retailwarehouse") UUID id);

    /**
     * A bare Boolean answer, like salePointsExists.
     */
    @GET(RETAILWAREHOUSESEXISTS_PATH)
    Call<Boolean> retailWarehousesExists(@Header("Cookie") String token);

    /**
     * Lists decode into the client type ClientStorageArea, while postStorageArea sends the common
     * StorageArea type.
     */
    @GET(STORAGEAREA_LIST_PATH)
    Call<List<ClientStorageArea>> getStorageAreaList(@Header("Cookie") String token);

    /**
     * Filtered storage areas are POSTed to saall and come back as a ClientStorageArea page.
     */
    @POST(STORAGEAREA_LIST_ALL_PATH)
    Call<FilteredTableResponse<ClientStorageArea>> postStorageAreaFilteredList(@Header("Cookie") String token,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(STORAGEAREA_LIST_FOR_WAREHOUSE_PATH)
    Call<List<ClientStorageArea>> getStorageAreaListForWarehouse(@Header("Cookie") String token, @Path("whid") UUID id);

    /**
     * ids is one String placed in {whids}; the selection-addresses variant below takes the same
     * kind of string.
     */
    @GET(STORAGEAREA_LIST_FOR_WAREHOUSES_PATH)
    Call<List<ClientStorageArea>> getStorageAreaListForWarehouses(@Header("Cookie") String token,
            @Path("whids") String ids);

    @GET(STORAGEAREA_SELECTIONADDRESSES_FOR_WAREHOUSES_PATH)
    Call<List<ClientStorageArea>> getStorageAreaSelectionAddressesListForWarehouses(@Header("Cookie") String token,
            @Path("whids") String ids);

    /**
     * Returns a single ClientStorageArea, while getStorageAreaOutForWarehouse returns a list for
     * the same warehouse UUID.
     */
    @GET(STORAGEAREA_IN_FOR_WAREHOUSE_PATH)
    Call<ClientStorageArea> getStorageAreaInForWarehouse(@Header("Cookie") String token, @Path("whid") UUID id);

    @GET(STORAGEAREA_OUT_FOR_WAREHOUSE_PATH)
    Call<List<ClientStorageArea>> getStorageAreaOutForWarehouse(@Header("Cookie") String token, @Path("whid") UUID id);

    @POST(STORAGEAREA_SAVE_PATH)
    Call<ServerResponse<Void>> postStorageArea(@Header("Cookie") String token, @Body StorageArea storageArea);

    @DELETE(STORAGEAREA_DELETE_PATH)
    Call<ServerResponse<Void>> deleteStorageArea(@Header("Cookie") String token, @Path("areaid") UUID id);

    @GET(QUALITY_LIST_PATH)
    Call<List<Quality>> getQualityList(@Header("Cookie") String token);

    @GET(QUALITY_DEFECT_LIST_PATH)
    Call<List<Quality>> getQualityDefectList(@Header("Cookie") String token);

    @POST(QUALITY_SAVE_PATH)
    Call<ServerResponse<Void>> postQuality(@Header("Cookie") String token, @Body Quality quality);

    @DELETE(QUALITY_DELETE_PATH)
    Call<ServerResponse<Void>> deleteQuality(@Header("Cookie") String token, @Path("qid") UUID id);

    @GET(SPTYPE_ALL_LIST_PATH)
    Call<List<SPType>> getSPTypeAllList(@Header("Cookie") String token);

    @GET(SPTYPE_LIST_PATH)
    Call<List<SPType>> getSPTypeList(@Header("Cookie") String token);

    @GET(SPTYPE_PATH)
    Call<SPType> getSPType(@Header("Cookie") String token, @Path("sptype") UUID id);

    @POST(SPTYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postSPType(@Header("Cookie") String token, @Body SPType spType);

    @DELETE(SPTYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteSPType(@Header("Cookie") String token, @Path("sptype") UUID id);

    /**
     * The next SP type code comes back as a bare String.
     */
    @GET(SPTYPE_NEXT_CODE_PATH)
    Call<String> getNextSPTypeCode(@Header("Cookie") String token);

    @GET(SPTYPETYPE_LIST_PATH)
    Call<List<SPTypeType>> getSPTypeTypeList(@Header("Cookie") String mJSESSIONID);

    /**
     * The key is a String, so the path segment is whatever text the caller passes,
     * percent-encoded.
     */
    @GET(SPTYPETYPE_PATH)
    Call<SPTypeType> getSPTypeType(@Header("Cookie") String mJSESSIONID, @Path("sptypetype") String sptypetype);

    @GET(STORAGE_PRINCIPLE_LIST_PATH)
    Call<List<StoragePrinciple>> getStoragePrincipleList(@Header("Cookie") String token);

    @GET(STORAGE_PRINCIPLE_PATH)
    Call<StoragePrinciple> getStoragePrinciple(@Header("Cookie") String mJSESSIONID, @Path("storageprinciple") String storageprinciple);

    @GET(ASSIGNMENT_STATUS_LIST_PATH)
    Call<List<AssignmentStatus>> getAssignmentStatusList(@Header("Cookie") String mJSESSIONID);

    @GET(ASSIGNMENT_STATUS_PATH)
    Call<AssignmentStatus> getAssignmentStatus(
            @Header("Cookie") String mJSESSIONID,
            @Path("assignmentstatus") String assignmentstatus);

    @GET(EANTYPE_LIST_PATH)
    Call<List<EANType>> getEANTypeList(@Header("Cookie") String mJSESSIONID);

    @GET(EANTYPE_PATH)
    Call<EANType> getEANType(@Header("Cookie") String mJSESSIONID, @Path("eantype") String eantype);

    @GET(PRODUCT_STATUS_LIST_PATH)
    Call<List<ProductStatus>> getProductStatusList(@Header("Cookie") String token);

    @POST(PRODUCT_STATUS_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<ProductStatus>> postProductStatusList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Reading takes a String id and deleting takes a UUID, both at the same template.
     */
    @GET(PRODUCT_STATUS_PATH)
    Call<ProductStatus> getProductStatus(@Header("Cookie") String token, @Path("id") String id);

    @POST(PRODUCT_STATUS_SAVE_PATH)
    Call<ServerResponse<Void>> postProductStatus(@Header("Cookie") String token, @Body ProductStatus productStatus);

    @DELETE(PRODUCT_STATUS_PATH)
    Call<ServerResponse<Void>> deleteProductStatus(@Header("Cookie") String token, @Path("id") UUID id);

    /**
     * The plain list decodes into ClientStoragePlace, while the single-place lookups below decode
     * into StoragePlace.
     */
    @GET(STORAGEPLACE_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceList(@Header("Cookie") String token);

    @GET(STORAGEPLACE_PATH)
    Call<StoragePlace> getStoragePlace(@Header("Cookie") String token, @Path("placeid") UUID id);

    @GET(STORAGEPLACE_WITHITEMS_PATH)
    Call<StoragePlace> getStoragePlaceWithItems(@Header("Cookie") String token, @Path("placeid") UUID id);

    /**
     * Two UUIDs: the place fills {placeid} and the product fills {productid}.
     */
    @GET(STORAGEPLACE_WITHITEMS_PRODUCT_PATH)
    Call<StoragePlace> getStoragePlaceWithItemsProduct(@Header("Cookie") String token, @Path("placeid") UUID id,
            @Path("productid") UUID productId);

    @GET(STORAGEPLACE_AREA_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreaList(@Header("Cookie") String token, @Path("areaid") UUID id);

    @GET(STORAGEPLACE_AREAS_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreasList(@Header("Cookie") String cookie,
            @Path("areaids") String areaids);

    /**
     * id and typeid are Strings. An empty typeid leaves an empty last segment, giving
     * storageplaceareatype/<id>/.
     */
    @GET(STORAGEPLACE_AREA_TYPE_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreaTypeList(@Header("Cookie") String token,
            @Path("areaid") String id,
            @Path("typeid") String typeid);

    @GET(STORAGEPLACE_AREA_TYPE_SHORT_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreaTypeShortList(@Header("Cookie") String token,
            @Path("areaid") String id,
            @Path("typeid") String typeid);

    /**
     * Mixes String area and type values with a UUID product.
     */
    @GET(STORAGEPLACE_AREA_TYPE_PRODUCT_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreaTypeProductList(@Header("Cookie") String cookie,
            @Path("areaid") String id,
            @Path("typeid") String typeid,
            @Path("productid") UUID productId);

    /**
     * Both values are UUIDs here, unlike the area-type lookups.
     */
    @GET(STORAGEPLACE_AREA_TARETYPE_LIST_PATH)
    Call<List<ClientStoragePlace>> getStoragePlaceAreaTareTypeList(@Header("Cookie") String token,
            @Path("areaid") UUID id,
            @Path("taretypeid") UUID taretypeid);

    @POST(STORAGEPLACE_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STORAGEPLACE_FILTERED_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STORAGEPLACE_WITHITEMS_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceWithItemsList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STORAGEPLACE_WITHITEMS_FILTERED_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceWithItemsListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STORAGEPLACE_FOR_UNLOCKING_ADDRESSES_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceForUnlockingAddressesList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STORAGEPLACE_FOR_UNLOCKING_ADDRESSES_EXPORT_PATH)
    Call<FilteredTableResponse<ClientStoragePlace>> postStoragePlaceForUnlockingAddressesExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Saving sends the client type ClientStoragePlace as the body.
     */
    @POST(STORAGEPLACE_SAVE_PATH)
    Call<ServerResponse<Void>> postStoragePlace(@Header("Cookie") String token, @Body ClientStoragePlace storagePlace);

    @DELETE(STORAGEPLACE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteStoragePlace(@Header("Cookie") String token, @Path("placeid") UUID id);

    @POST(STORAGEPLACE_UNBLOCKINVENTORY_PATH)
    Call<ServerResponse<Void>> unblockInventoryStoragePlace(@Header("Cookie") String token, @Path("placeid") UUID id);

    @GET(PRODUCTGROUP_ALL_LIST_PATH)
    Call<List<ProductGroup>> getProductGroupAllList(@Header("Cookie") String token);

    @GET(PRODUCTGROUP_LIST_PATH)
    Call<List<ProductGroup>> getProductGroupList(@Header("Cookie") String token);

    /**
     * Reads the tree from the parent UUID in the path; getProductGroupTree GETs productgrouptree
     * with no key.
     */
    @GET(PRODUCTGROUP_TREE_PARENT_PATH)
    Call<List<ProductGroup>> getProductGroupTreeForParent(@Header("Cookie") String token, @Path("parent") UUID id);

    @GET(PRODUCTGROUP_TREE_PATH)
    Call<List<ProductGroup>> getProductGroupTree(@Header("Cookie") String token);

    @GET(PRODUCTGROUP_PATH)
    Call<ProductGroup> getProductGroup(@Header("Cookie") String token, @Path("pgid") UUID id);

    @POST(PRODUCTGROUP_SAVE_PATH)
    Call<ServerResponse<Void>> postProductGroup(@Header("Cookie") String token, @Body ProductGroup productGroup);

    @DELETE(PRODUCTGROUP_DELETE_PATH)
    Call<ServerResponse<Void>> deleteProductGroup(@Header("Cookie") String token, @Path("pgid") UUID id);

    /**
     * A GET on pgsalist returns a plain List<ProductGroupStorageArea>; the POST below to the same
     * URL returns a page of ClientProductGroupStorageArea.
     */
    @GET(PRODUCTGROUP_STORAGEAREA_LIST_PATH)
    Call<List<ProductGroupStorageArea>> getProductGroupStorageAreaList(@Header("Cookie") String mJSESSIONID);

    @POST(PRODUCTGROUP_STORAGEAREA_LIST_PATH)
    Call<FilteredTableResponse<ClientProductGroupStorageArea>> postProductGroupStorageAreaList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(PRODUCTGROUP_STORAGEAREA_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<ClientProductGroupStorageArea>> postProductGroupStorageAreaListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * pattern is the caller's search text placed in the path; PRODUCTGROUP_STORAGEAREA_FIND_PATH
     * shows how empty and slash-bearing values are written.
     */
    @GET(PRODUCTGROUP_STORAGEAREA_FIND_PATH)
    Call<List<ProductGroupStorageArea>> getProductGroupStorageAreaFind(
            @Header("Cookie") String mJSESSIONID,
            @Path("pattern") String pattern);

    /**
     * id fills {pgid} and affiliateid fills {aid}.
     */
    @GET(PRODUCTGROUP_STORAGEAREA_WAREHOUSE_LIST_PATH)
    Call<List<Warehouse>> getProductGroupStorageAreaWarehouseList(
            @Header("Cookie") String mJSESSIONID,
            @Path("pgid") UUID id, @Path("aid") UUID affiliateid);

    /**
     * Reading and deleting take the same pgid and whid pair.
     */
    @GET(PRODUCTGROUP_STORAGEAREA_PATH)
    Call<ProductGroupStorageArea> getProductGroupStorageArea(
            @Header("Cookie") String mJSESSIONID,
            @Path("pgid") UUID id, @Path("whid") UUID whid);

    @POST(PRODUCTGROUP_STORAGEAREA_SAVE_PATH)
    Call<ServerResponse<Void>> postProductGroupStorageArea(
            @Header("Cookie") String mJSESSIONID,
            @Body ProductGroupStorageArea productGroupStorageArea);

    @DELETE(PRODUCTGROUP_STORAGEAREA_DELETE_PATH)
    Call<ServerResponse<Void>> deleteProductGroupStorageArea(@Header("Cookie") String mJSESSIONID,
            @Path("pgid") UUID id, @Path("whid") UUID whid);

    @GET(DOCORDERTYPE_STORAGEAREA_LIST_PATH)
    Call<List<DocOrderTypeStorageArea>> getDocOrderTypeStorageAreaList(@Header("Cookie") String mJSESSIONID);

    @POST(DOCORDERTYPE_STORAGEAREA_LIST_PATH)
    Call<FilteredTableResponse<DocOrderTypeStorageArea>> postDocOrderTypeStorageAreaList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDERTYPE_STORAGEAREA_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<DocOrderTypeStorageArea>> postDocOrderTypeStorageAreaListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(DOCORDERTYPE_STORAGEAREA_FIND_PATH)
    Call<List<DocOrderTypeStorageArea>> getDocOrderTypeStorageAreaFind(@Header("Cookie") String mJSESSIONID,
            @Path("pattern") String pattern);

    /**
     * The doc order type key is a String and the affiliate is a UUID.
     */
    @GET(DOCORDERTYPE_STORAGEAREA_WAREHOUSE_LIST_PATH)
    Call<List<Warehouse>> getDocOrderTypeStorageAreaWarehouseList(@Header("Cookie") String mJSESSIONID,
            @Path("dotid") String id, @Path("aid") UUID affiliateid);

    @GET(DOCORDERTYPE_STORAGEAREA_PATH)
    Call<DocOrderTypeStorageArea> getDocOrderTypeStorageArea(@Header("Cookie") String mJSESSIONID,
            @Path("dotid") String id, @Path("whid") UUID whid);

    @POST(DOCORDERTYPE_STORAGEAREA_SAVE_PATH)
    Call<ServerResponse<Void>> postDocOrderTypeStorageArea(@Header("Cookie") String mJSESSIONID,
            @Body DocOrderTypeStorageArea docOrderTypeStorageArea);

    /**
     * Deletes by the String type id and the warehouse UUID together.
     */
    @DELETE(DOCORDERTYPE_STORAGEAREA_DELETE_PATH)
    Call<ServerResponse<Void>> deleteDocOrderTypeStorageArea(@Header("Cookie") String mJSESSIONID,
            @Path("dotid") String id,
            @Path("whid") UUID whid);

    @GET(EXPORT_STORAGEPLACES_STORAGEAREA_PATH)
    Call<ResponseBody> exportStoragePlacesStorageArea(@Header("Cookie") String token,
            @Path("language") String language,
            @Path("whid") UUID warehouseId,
            @Path("said") UUID storageAreaId);

    @GET(EXPORT_STORAGEPLACES_WAREHOUSE_PATH)
    Call<ResponseBody> exportStoragePlacesWarehouse(@Header("Cookie") String token,
            @Path("language") String language,
            @Path("whid") UUID warehouseId);

    @GET(EXPORT_PRODUCTSELECTIONADDRESSES_PATH)
    Call<ResponseBody> exportProductsSelectionAddresses(@Header("Cookie") String token,
            @Path("language") String language,
            @Path("whid") UUID warehouseId);

    /**
     * The boolean parameter named warehouseId fills {wh} with true or false, and the file goes as
     * the body.
     */
    @POST(IMPORT_STORAGEPLACES_PATH)
    Call<ServerResponse<String>> importStoragePlaces(@Header("Cookie") String token,
            @Path("language") String language,
            @Path("wh") boolean warehouseId,
            @Body RequestBody file);

    /**
     * listIndex and mode are primitives, so they can never be null and always produce a segment.
     */
    @POST(IMPORT_PRODUCTSELECTIONADDRESSES_PATH)
    Call<ServerResponse<String>> importProductsSelectionAddresses(@Header("Cookie") String token,
            @Path("listindex") int listIndex,
            @Path("mode") int mode,
            @Body RequestBody file);

    @GET(ENTITYTYPE_LIST_PATH)
    Call<List<EntityType>> getEntityTypeList(@Header("Cookie") String token);

    /**
     * Reads one EntityType from a fixed path with no key.
     */
    @GET(ENTITYTYPE_DEFAULT_PATH)
    Call<EntityType> getEntityTypeDefault(@Header("Cookie") String token);

    @GET(ENTITYTYPE_ALL_LIST_PATH)
    Call<List<EntityType>> getEntityTypeAllList(@Header("Cookie") String token);

    @GET(ENTITYTYPE_PATH)
    Call<EntityType> getEntityType(@Header("Cookie") String token, @Path("entitytype") UUID id);

    @POST(ENTITYTYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postEntityType(@Header("Cookie") String token, @Body EntityType entityType);

    @DELETE(ENTITYTYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteEntityType(@Header("Cookie") String token, @Path("entitytype") UUID id);

    @POST(ENTITYLIST_PATH)
    Call<FilteredTableResponse<Entity>> postEntitiesList(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(ENTITYLIST_EXPORT_PATH)
    Call<FilteredTableResponse<Entity>> postEntitiesListExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(ENTITYITEMLIST_PATH)
    Call<FilteredTableResponse<EntityItem>> postEntityItemsList(@Header("Cookie") String token,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * A GET returning the whole List<EntityItem> for the entity UUID rather than a page.
     */
    @GET(ENTITYITEMLIST_ENTITY_PATH)
    Call<List<EntityItem>> getEntityItemListForEntity(@Header("Cookie") String token, @Path("entityid") UUID id);

    @POST(ENTITYITEMLIST_EXPORT_PATH)
    Call<FilteredTableResponse<EntityItem>> postEntityItemsListExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    /**
     * A filtered EntityItem page under the docorderinvoiceplaces literal.
     */
    @POST(ENTITYITEMLIST_DOCORDERINVOICE_PLACES_PATH)
    Call<FilteredTableResponse<EntityItem>> postEntityItemsDocOrderInvoicePlacesList(@Header("Cookie") String token,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Despite the get prefix, this is a POST with a filter body that returns a page.
     */
    @POST(ENTITYITEMLIST_RESERVE_PATH)
    Call<FilteredTableResponse<EntityItem>> getEntityItemsInReserveFiltered(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @POST(ENTITYITEMLIST_RESERVE_EXPORT_PATH)
    Call<FilteredTableResponse<EntityItem>> getEntityItemsInReserveFilteredExport(@Header("Cookie") String token,
            @Body FilteredTableRequest request);

    @GET(ENTITY_NEXT_CODE_PATH)
    Call<String> getNextEntityCode(@Header("Cookie") String token);

    /**
     * A length of 3 yields entitiesnextcode/3; the result is a List<String>.
     */
    @GET(ENTITY_NEXT_CODE_LIST_PATH)
    Call<List<String>> getNextEntityCodeList(@Header("Cookie") String token, @Path("length") int length);

    /**
     * Inventory codes come from inventorynextcode as a bare String.
     */
    @GET(INVENTORY_NEXT_CODE_PATH)
    Call<String> getNextInventoryCode(@Header("Cookie") String token);

    /**
     * Entity save returns ServerResponse<Void>.
     */
    @POST(ENTITY_PATH)
    Call<ServerResponse<Void>> postEntity(@Header("Cookie") String token, @Body Entity entity);

    @DELETE(ENTITY_DELETE_PATH)
    Call<ServerResponse<Void>> deleteEntity(@Header("Cookie") String token, @Path("id") UUID id);

    @GET(NOMENCLATURE_TYPE_ALL_LIST_PATH)
    Call<List<NomenclatureType>> getNomenclatureTypeAllList(@Header("Cookie") String token);

    @GET(NOMENCLATURE_TYPE_LIST_PATH)
    Call<List<NomenclatureType>> getNomenclatureTypeList(@Header("Cookie") String token);

    /**
     * Nomenclature types, kinds and groups each have all and plain lists, a read, a save and a
     * delete; kinds and groups also have RequestBody imports.
     */
    @GET(NOMENCLATURE_TYPE_PATH)
    Call<NomenclatureType> getNomenclatureType(@Header("Cookie") String token,
            @Path("nomenclaturetype") UUID id);

    @POST(NOMENCLATURE_TYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postNomenclatureType(@Header("Cookie") String token,
            @Body NomenclatureType nomenclatureType);

    @DELETE(NOMENCLATURE_TYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteNomenclatureType(@Header("Cookie") String token,
            @Path("nomenclaturetype") UUID id);

    @GET(NOMENCLATURE_KIND_ALL_LIST_PATH)
    Call<List<NomenclatureKind>> getNomenclatureKindAllList(@Header("Cookie") String token);

    @GET(NOMENCLATURE_KIND_LIST_PATH)
    Call<List<NomenclatureKind>> getNomenclatureKindList(@Header("Cookie") String token);

    @GET(NOMENCLATURE_KIND_PATH)
    Call<NomenclatureKind> getNomenclatureKind(@Header("Cookie") String token,
            @Path("nomenclaturekind") UUID id);

    @POST(NOMENCLATURE_KIND_SAVE_PATH)
    Call<ServerResponse<Void>> postNomenclatureKind(@Header("Cookie") String token,
            @Body NomenclatureKind nomenclatureKind);

    @DELETE(NOMENCLATURE_KIND_DELETE_PATH)
    Call<ServerResponse<Void>> deleteNomenclatureKind(@Header("Cookie") String token,
            @Path("nomenclaturekind") UUID id);

    @POST(IMPORT_NOMENCLATURE_KIND_PATH)
    Call<ServerResponse<String>> importNomenclatureKinds(@Header("Cookie") String token, @Body RequestBody file);

    @GET(NOMENCLATURE_GROUP_ALL_LIST_PATH)
    Call<List<NomenclatureGroup>> getNomenclatureGroupAllList(@Header("Cookie") String token);

    @GET(NOMENCLATURE_GROUP_LIST_PATH)
    Call<List<NomenclatureGroup>> getNomenclatureGroupList(@Header("Cookie") String token);

    @GET(NOMENCLATURE_GROUP_PATH)
    Call<NomenclatureGroup> getNomenclatureGroup(@Header("Cookie") String token,
            @Path("nomenclaturegroup") UUID id);

    @POST(NOMENCLATURE_GROUP_SAVE_PATH)
    Call<ServerResponse<Void>> postNomenclatureGroup(@Header("Cookie") String token,
            @Body NomenclatureGroup nomenclatureGroup);

    @DELETE(NOMENCLATURE_GROUP_DELETE_PATH)
    Call<ServerResponse<Void>> deleteNomenclatureGroup(@Header("Cookie") String token,
            @Path("nomenclaturegroup") UUID id);

    @POST(IMPORT_NOMENCLATURE_GROUP_PATH)
    Call<ServerResponse<String>> importNomenclatureGroups(@Header("Cookie") String token, @Body RequestBody file);

    @GET(PACKING_TYPE_ALL_LIST_PATH)
    Call<List<PackingType>> getPackingTypeAllList(@Header("Cookie") String token);

    @GET(PACKING_TYPE_LIST_PATH)
    Call<List<PackingType>> getPackingTypeList(@Header("Cookie") String token);

    @GET(PACKING_TYPE_PATH)
    Call<PackingType> getPackingType(@Header("Cookie") String token, @Path("packingtype") UUID id);

    /**
     * Answered with a bare Integer from packingtype/nextnumber.
     */
    @GET(PACKING_TYPE_NEXTNUMBER_PATH)
    Call<Integer> getPackingTypeNextNumberList(@Header("Cookie") String token);

    @POST(PACKING_TYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postPackingType(@Header("Cookie") String token,
            @Body PackingType packingType);

    @DELETE(PACKING_TYPE_DELETE_PATH)
    Call<ServerResponse<Void>> deletePackingType(@Header("Cookie") String token,
            @Path("packingtype") UUID id);

    @GET(PACKING_KIND_ALL_LIST_PATH)
    Call<List<PackingKind>> getPackingKindAllList(@Header("Cookie") String token);

    @GET(PACKING_KIND_LIST_PATH)
    Call<List<PackingKind>> getPackingKindList(@Header("Cookie") String token);

    @GET(PACKING_KIND_PATH)
    Call<PackingKind> getPackingKind(@Header("Cookie") String token,
            @Path("packingkind") UUID id);

    @POST(PACKING_KIND_SAVE_PATH)
    Call<ServerResponse<Void>> postPackingKind(@Header("Cookie") String token,
            @Body PackingKind packingKind);

    @DELETE(PACKING_KIND_DELETE_PATH)
    Call<ServerResponse<Void>> deletePackingKind(@Header("Cookie") String token,
            @Path("packingkind") UUID id);

    @GET(DELIVERYTYPE_LIST_PATH)
    Call<List<DeliveryType>> getDeliveryTypeList(@Header("Cookie") String token);

    /**
     * The delivery type key is a String when reading.
     */
    @GET(DELIVERYTYPE_PATH)
    Call<DeliveryType> getDeliveryType(@Header("Cookie") String token, @Path("deliverytype") String id);

    @GET(DOCORDERTYPE_LIST_PATH)
    Call<List<DocOrderType>> getDocOrderTypeList(@Header("Cookie") String token);

    @GET(DOCORDERTYPE_PATH)
    Call<DocOrderType> getDocOrderType(@Header("Cookie") String mJSESSIONID, @Path("docordertype") String id);

    @POST(DOCORDERTYPE_BY_OTYPE_LIST_PATH)
    Call<List<DocOrderType>> getDocOrderTypeByOperationType(@Header("Cookie") String cookie,
            @Path("otype") int otype);

    @GET(DOCORDERTYPE_OPERATIONTYPE_PATH)
    Call<List<DocOrderType>> getDocOrderTypeListForOperationType(@Header("Cookie") String mJSESSIONID,
            @Path("operationtype") String id);

    @GET(DOCORDERSTATUS_LIST_PATH)
    Call<List<DocOrderStatus>> getDocOrderStatusList(@Header("Cookie") String mJSESSIONID);

    /**
     * operationtypenum is an int that fills {otype}.
     */
    @GET(DOCORDERSTATUS_OPERATIONTYPE_LIST_PATH)
    Call<List<DocOrderStatus>> getDocOrderStatusOperationTypeList(@Header("Cookie") String mJSESSIONID,
            @Path("otype") int operationtypenum);

    @GET(DOCORDERSTATUS_PATH)
    Call<DocOrderStatus> getDocOrderStatus(@Header("Cookie") String mJSESSIONID, @Path("docorderstatus") String id);

    @GET(DOCORDER_PATH)
    Call<DocOrder> getDocOrder(@Header("Cookie") String mJSESSIONID, @Path("docorder") UUID id);

    /**
     * Saves a DocOrder and answers with ServerResponse<String>.
     */
    @POST(DOCORDER_SAVE_PATH)
    Call<ServerResponse<String>> postDocOrder(@Header("Cookie") String mJSESSIONID, @Body DocOrder docorder);

    @POST(DOCORDER_UPDATE_COMMENTS_PATH)
    Call<ServerResponse<Void>> updateDocOrderComments(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @DELETE(DOCORDER_DELETE_PATH)
    Call<ServerResponse<Void>> deleteDocOrder(@Header("Cookie") String mJSESSIONID, @Path("docorder") UUID id);

    @POST(DOCORDER_LIST_PATH)
    Call<FilteredTableResponse<DocOrder>> postDocOrderList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Takes a filter body but returns a plain List<DocOrder>, not a page.
     */
    @POST(DOCORDER_ORDERBARCODE_PATH)
    Call<List<DocOrder>> postDocOrderByOrderBarcode(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDER_INVENTORYANALYSIS_LIST_PATH)
    Call<FilteredTableResponse<DocOrder>> postDocOrderInventoryAnalysisList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDER_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<DocOrder>> postDocOrderListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(DOCORDER_MOVING_PATH)
    Call<DocOrderMoving> getDocOrderMoving(@Header("Cookie") String mJSESSIONID, @Path("docorder") UUID id);

    @POST(DOCORDER_MOVING_LIST_PATH)
    Call<FilteredTableResponse<DocOrderMoving>> postDocOrderMovingList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDER_MOVING_ORDERBARCODE_PATH)
    Call<List<DocOrderMoving>> postDocOrderMovingByOrderBarcode(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);


    @POST(DOCORDER_MOVING_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<DocOrderMoving>> postDocOrderMovingListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * invoiceid fills {docorderinvoiceid}.
     */
    @GET(DOCORDER_INVOICE_PATH)
    Call<DocOrderInvoice> getDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("docorderinvoiceid") UUID invoiceid);

    /**
     * A bare Boolean for the invoice UUID.
     */
    @GET(DOCORDER_INVOICE_ALLOWCORRECTION_PATH)
    Call<Boolean> getDocOrderInvoiceAllowCorrection(@Header("Cookie") String mJSESSIONID,
            @Path("docorderinvoiceid") UUID invoiceid);

    @POST(DOCORDER_INVOICE_SAVE_PATH)
    Call<ServerResponse<String>> postDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body DocOrderInvoice docorderinvoice);

    @POST(DOCORDER_INVOICE_UPDATE_PATH)
    Call<ServerResponse<String>> updateDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body DocOrderInvoice docorderinvoice);

    /**
     * Update and close post to their own literal segments under docorderinvoice, with the same
     * DocOrderInvoice body type as the save.
     */
    @POST(DOCORDER_INVOICE_CLOSE_PATH)
    Call<ServerResponse<String>> closeDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body DocOrderInvoice docorderinvoice);

    /**
     * Place list for one invoice UUID.
     */
    @GET(DOCORDER_INVOICE_PLACELIST_PATH)
    Call<List<StoragePlace>> getDocOrderInvoicePlaceList(@Header("Cookie") String mJSESSIONID,
            @Path("docorderinvoiceid") UUID docorderinvoiceid);

    @POST(DOCORDER_CLOSE_PATH)
    Call<ServerResponse<String>> closeDocOrder(@Header("Cookie") String mJSESSIONID, @Body DocOrder docorder);

    @POST(DOCORDER_CANCEL_PATH)
    Call<ServerResponse<String>> cancelDocOrder(@Header("Cookie") String mJSESSIONID, @Body DocOrder docorder);

    @POST(DOCORDER_CANCELACTIVATION_PATH)
    Call<ServerResponse<String>> cancelActivationDocOrder(@Header("Cookie") String mJSESSIONID, @Body DocOrder docorder);

    /**
     * addGathering is a primitive boolean, so the query parameter is always present: false gives
     * docorder/finishgathering?addgathering=false.
     */
    @POST(DOCORDER_FINISHGATHERING_PATH)
    Call<ServerResponse<String>> finishGatheringDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder, @Query("addgathering") boolean addGathering);

    /**
     * Same body and flag as finishGatheringDocOrder, sent to finishgatheringemployee.
     */
    @POST(DOCORDER_FINISHGATHERING_EMPLOYEE_PATH)
    Call<ServerResponse<String>> finishGatheringEmployee(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder, @Query("addgathering") boolean addGathering);

    /**
     * A bare Boolean for the doc order UUID.
     */
    @GET(DOCORDER_NEEDANDALLOWADDGATHERING_PATH)
    Call<Boolean> needAndAllowAddGathering(@Header("Cookie") String mJSESSIONID, @Path("docorder") UUID docOrderId);

    @POST(DOCORDER_CONFIRMSELECTION_PATH)
    Call<ServerResponse<String>> confirmSelectionDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_CREATEASSIGNMENTSFORSHIPMENT_PATH)
    Call<ServerResponse<String>> createAssignmentsForShipment(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT_PATH)
    Call<ServerResponse<String>> createAssignmentsForControlShipment(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_FINISHLOADING_PATH)
    Call<ServerResponse<String>> finishLoadingDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_FINISHCONTROL_PATH)
    Call<ServerResponse<String>> finishControlDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_SHIPMENT_PATH)
    Call<ServerResponse<String>> shipmentDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_CLOSE_SHIPMENT_PATH)
    Call<ServerResponse<String>> closeShipmentDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    @POST(DOCORDER_CONFIRMINVENTORY_PATH)
    Call<ServerResponse<String>> confirmInventory(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    /**
     * The moving confirmation takes a DocOrder body, not a DocOrderMoving.
     */
    @POST(DOCORDERMOVING_CONFIRM_PATH)
    Call<ServerResponse<String>> confirmMovingDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docorder);

    /**
     * All four UUIDs must be non-null; a null in any of them fails the call before the request
     * leaves.
     */
    @GET(DOCORDERMOVING_LIST_FORPRODUCT_PATH)
    Call<List<DocOrderMoving>> getActiveMovingDocOrderListForProduct(@Header("Cookie") String mJSESSIONID,
            @Path("productid") UUID product,
            @Path("warehouseid") UUID warehouse,
            @Path("areafromid") UUID areaFromId,
            @Path("areatoid") UUID areaToId);

    /**
     * The tare type UUID comes first, then the warehouse, source area and target area.
     */
    @GET(DOCORDERMOVING_LIST_FORTARE_PATH)
    Call<List<DocOrderMoving>> getActiveMovingDocOrderListForTare(@Header("Cookie") String mJSESSIONID,
            @Path("taretypeid") UUID taretype,
            @Path("warehouseid") UUID warehouse,
            @Path("areafromid") UUID areaFromId,
            @Path("areatoid") UUID areaToId);

    @POST(DOCORDER_INVOICE_LIST_PATH)
    Call<FilteredTableResponse<DocOrderInvoice>> postDocOrderInvoiceList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * A filter body in, a plain List<DocOrderInvoice> out.
     */
    @POST(DOCORDER_INVOICE_ORDERBARCODE_PATH)
    Call<List<DocOrderInvoice>> postDocOrderInvoiceByOrderBarcode(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDER_INVOICE_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<DocOrderInvoice>> postDocOrderInvoiceListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Expense pages of DocOrderInvoiceExpense; the export below uses the same request.
     */
    @POST(DOCORDER_INVOICE_EXPENSE_LIST_PATH)
    Call<FilteredTableResponse<DocOrderInvoiceExpense>> postDocOrderInvoiceExpenseList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DOCORDER_INVOICE_EXPENSE_EXPORT_PATH)
    Call<FilteredTableResponse<DocOrderInvoiceExpense>> postDocOrderInvoiceExpenseListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Confirm returns ServerResponse<String> and cancel returns ServerResponse<Void>; both send
     * the whole PickListItem.
     */
    @POST(PICKLISTITEM_CONFIRM_PATH)
    Call<ServerResponse<String>> confirmPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    @POST(PICKLISTITEM_CANCEL_PATH)
    Call<ServerResponse<Void>> cancelPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    /**
     * A POST with an empty body, sent when the replenishment tab closes.
     */
    @POST(PICKLISTITEM_CANCEL_REPLENISHMENT_PATH)
    Call<ServerResponse<String>> cancelReplenishmentPickListItems(@Header("Cookie") String mJSESSIONID);

    @POST(PICKLISTITEM_CONFIRM_PREPARATION_PATH)
    Call<ServerResponse<Void>> confirmPreparationPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    /**
     * POSTs the PickListItem to picklistitem/employee and answers ServerResponse<Void>.
     */
    @POST(PICKLISTITEM_EMPLOYEE_PATH)
    Call<ServerResponse<Void>> postPickListItemEmployee(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    @POST(PICKLISTITEM_PATH)
    Call<ServerResponse<String>> postPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    /**
     * A correction of a pick list item POSTs the item and returns ServerResponse<String>.
     */
    @POST(PICKLISTITEM_CORRECTION_PATH)
    Call<ServerResponse<String>> postCorrectionPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    @POST(PICKLISTITEM_LIST_PATH)
    Call<FilteredTableResponse<PickListItem>> postPickListItemList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(PICKLISTITEM_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<PickListItem>> postPickListItemListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Replenishment lists decode into PickListItemProductSelectionAddress pages rather than
     * PickListItem.
     */
    @POST(PICKLISTITEM_REPLENISHMENT_LIST_PATH)
    Call<FilteredTableResponse<PickListItemProductSelectionAddress>> postPickListItemReplenishmentList(
            @Header("Cookie") String mJSESSIONID, @Body FilteredTableRequest filteredTableRequest);

    @POST(PICKLISTITEM_REPLENISHMENT_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<PickListItemProductSelectionAddress>> postPickListItemReplenishmentListExport(
            @Header("Cookie") String mJSESSIONID, @Body FilteredTableRequest filteredTableRequest);

    /**
     * statusid is an int, so status 3 gives picklistiteminvoicestatus/<invoice uuid>/3.
     */
    @GET(PICKLISTITEM_INVOICE_STATUS_LIST_PATH)
    Call<List<PickListItem>> getPickListItemsForInvoiceStatus(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id,
            @Path("statusid") int statusid);

    /**
     * typeid fills the type segment, and the elements are PickListItemExpense.
     */
    @GET(PICKLISTITEM_INVOICE_TYPE_LIST_PATH)
    Call<List<PickListItemExpense>> getPickListItemsForInvoiceType(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id,
            @Path("typeid") int typeid);

    @POST(PICKLISTTAREITEM_CONFIRM_PATH)
    Call<ServerResponse<String>> confirmPickListTareItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListTareItem pickListTareItem);

    @POST(PICKLISTTAREITEM_CANCEL_PATH)
    Call<ServerResponse<Void>> cancelPickListTareItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListTareItem pickListTareItem);

    @POST(PICKLISTTAREITEM_EMPLOYEE_PATH)
    Call<ServerResponse<Void>> postPickListTareItemEmployee(@Header("Cookie") String mJSESSIONID,
            @Body PickListTareItem pickListTareItem);

    @POST(PICKLISTTAREITEM_LIST_PATH)
    Call<FilteredTableResponse<PickListTareItem>> postPickListTareItemList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(PICKLISTTAREITEM_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<PickListTareItem>> postPickListTareItemListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * The tare item save answers ServerResponse<Void>, unlike postPickListItem.
     */
    @POST(PICKLISTTAREITEM_PATH)
    Call<ServerResponse<Void>> postPickListTareItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListTareItem pickListTareItem);

    @GET(PICKLISTTAREITEM_INVOICE_STATUS_LIST_PATH)
    Call<List<PickListTareItem>> getPickListTareItemsForInvoiceStatus(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id,
            @Path("statusid") int statusid);

    /**
     * Returns PickListTareItemExpense records for the invoice UUID and int type.
     */
    @GET(PICKLISTTAREITEM_INVOICE_TYPE_LIST_PATH)
    Call<List<PickListTareItemExpense>> getPickListTareItemsForInvoiceType(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id,
            @Path("typeid") int typeid);

    @GET(SERIES_PRODUCT_LIST_PATH)
    Call<List<Series>> getSeriesListForProduct(@Header("Cookie") String mJSESSIONID,
            @Path("productid") UUID productid);

    /**
     * Contract GET and DELETE share counterpartycontract/{id}.
     */
    @GET(COUNTERPARTY_CONTRACT_PATH)
    Call<CounterpartyContract> getCounterpartyContract(@Header("Cookie") String mJSESSIONID, @Path("id") UUID id);

    /**
     * cid fills the placeholder {cid}.
     */
    @GET(COUNTERPARTY_ALLOW_MORE_RECEIPTED_LIST_PATH)
    Call<List<CounterpartyAllowMoreReceipted>> getCounterpartyAllowMoreReceiptedListForCounterparty(
            @Header("Cookie") String mJSESSIONID,
            @Path("cid") UUID cid);

    @GET(COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST_PATH)
    Call<List<CounterpartyContract>> getCounterpartyContractsListForCounterparty(
            @Header("Cookie") String mJSESSIONID,
            @Path("counterpartyid") UUID counterpartyid);

    @POST(COUNTERPARTY_CONTRACT_SAVE_PATH)
    Call<ServerResponse<Void>> postSaveCounterpartyContract(@Header("Cookie") String mJSESSIONID,
            @Body CounterpartyContract counterpartyContract);

    @DELETE(COUNTERPARTY_CONTRACT_PATH)
    Call<ServerResponse<Void>> deleteCounterpartyContract(@Header("Cookie") String mJSESSIONID,
            @Path("id") UUID id);

    /**
     * Consignees are listed per counterparty UUID, saved by POST and deleted by their own UUID
     * under counterpartyconsignee/{ccid}.
     */
    @GET(COUNTERPARTY_CONSIGNEE_COUNTERPARTY_LIST_PATH)
    Call<List<CounterpartyConsignee>> getCounterpartyConsigneeListForCounterparty(@Header("Cookie") String mJSESSIONID,
            @Path("counterpartyid") UUID counterpartyid);

    @POST(COUNTERPARTY_CONSIGNEE_SAVE_PATH)
    Call<ServerResponse<Void>> postSaveCounterpartyConsignee(@Header("Cookie") String mJSESSIONID,
            @Body CounterpartyConsignee counterpartyConsignee);

    @DELETE(COUNTERPARTY_CONSIGNEE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteCounterpartyConsignee(@Header("Cookie") String mJSESSIONID,
            @Path("ccid") UUID id);

    @GET(WORKFLOW_LIST_PATH)
    Call<List<Workflow>> getWorkflowList(@Header("Cookie") String mJSESSIONID);

    /**
     * Both UUIDs are required: the workflow goes into {wfid} and the warehouse into {whid}.
     */
    @GET(WORKFLOW_PATH)
    Call<Workflow> getWorkflow(@Header("Cookie") String mJSESSIONID,
            @Path("wfid") UUID wfid,
            @Path("whid") UUID whid);

    /**
     * A String doc order type id and a UUID warehouse.
     */
    @GET(WORKFLOW_DOCORDER_TYPE_LIST_PATH)
    Call<List<Workflow>> getWorkflowListForDocOrderType(@Header("Cookie") String mJSESSIONID,
            @Path("dotid") String id,
            @Path("whid") UUID whid);

    /**
     * Steps for one workflow UUID, returned as a plain List.
     */
    @GET(STEP_WORKFLOW_LIST_PATH)
    Call<List<Step>> getStepListForWorkflow(@Header("Cookie") String mJSESSIONID,
            @Path("wfid") UUID id);

    /**
     * Reads configs for a step and warehouse pair.
     */
    @GET(STEPCONFIG_LIST_PATH)
    Call<List<StepConfig>> getStepConfigList(@Header("Cookie") String mJSESSIONID,
            @Path("sid") UUID stepId,
            @Path("warehouseid") UUID warehouseId);

    @POST(STEPCONFIG_SAVE_PATH)
    Call<ServerResponse<Void>> postStepConfig(@Header("Cookie") String mJSESSIONID,
            @Body List<StepConfig> stepConfigs,
            @Path("sid") UUID stepId);

    /**
     * A task by its own UUID.
     */
    @GET(TASK_PATH)
    Call<Task> getTask(@Header("Cookie") String mJSESSIONID, @Path("id") UUID id);

    /**
     * A task by invoice UUID.
     */
    @GET(TASK_INVOICE_PATH)
    Call<Task> getTaskForInvoice(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    /**
     * The plain and employee saves answer ServerResponse<Void>.
     */
    @POST(ASSIGNMENT_SAVE_PATH)
    Call<ServerResponse<Void>> postAssignment(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    @POST(ASSIGNMENT_EMPLOYEE_SAVE_PATH)
    Call<ServerResponse<Void>> postAssignmentEmployee(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    /**
     * Deletes by assignment UUID.
     */
    @DELETE(ASSIGNMENT_DELETE_PATH)
    Call<ServerResponse<Void>> deleteAssignment(@Header("Cookie") String mJSESSIONID, @Path("assignment") UUID id);

    /**
     * The replenishment insert returns ServerResponse<String>.
     */
    @POST(ASSIGNMENT_REPLENISHMENT_INSERT_PATH)
    Call<ServerResponse<String>> postReplenishmentAssignment(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    /**
     * Takes a FilteredTableRequest, not an Assignment, and returns ServerResponse<String>.
     */
    @POST(ASSIGNMENT_REGULATORY_REPLENISHMENT_INSERT_PATH)
    Call<ServerResponse<String>> postCreateRegulatoryReplenishmentAssignments(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(ASSIGNMENT_MOVEMENT_INSERT_PATH)
    Call<ServerResponse<String>> postMovementAssignment(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    @POST(ASSIGNMENT_MOVEMENT_TARE_INSERT_PATH)
    Call<ServerResponse<String>> postMovementTareAssignment(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    /**
     * Finish control with and without correction both POST an Assignment and answer
     * ServerResponse<String>.
     */
    @POST(ASSIGNMENT_FINISH_CONTROL_PATH)
    Call<ServerResponse<String>> postAssignmentFinishControl(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    @POST(ASSIGNMENT_FINISH_CONTROL_WITHCORRECTION_PATH)
    Call<ServerResponse<String>> postAssignmentFinishControlWithCorrection(@Header("Cookie") String mJSESSIONID, @Body Assignment assignment);

    /**
     * Assignments for one invoice UUID, as a plain List.
     */
    @GET(ASSIGNMENT_DOCORDERINVOICE_LIST_PATH)
    Call<List<Assignment>> getAssignmentForInvoiceList(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    /**
     * Saves a TaskEmployeeWork and answers ServerResponse<Void>.
     */
    @POST(TASK_EMPLOYEE_WORK_SAVE_PATH)
    Call<ServerResponse<Void>> postTaskEmployeeWork(@Header("Cookie") String mJSESSIONID, @Body TaskEmployeeWork taskEmployeeWork);

    @POST(TASK_STEP_EMPLOYEE_SAVE_PATH)
    Call<ServerResponse<Void>> postTaskStepEmployee(
            @Header("Cookie") String mJSESSIONID,
            @Body TaskStepEmployee taskStepEmployee);

    /**
     * The task entity save answers ServerResponse<String>, and the delete answers
     * ServerResponse<Void>.
     */
    @POST(TASK_ENTITY_SAVE_PATH)
    Call<ServerResponse<String>> postTaskEntity(@Header("Cookie") String mJSESSIONID, @Body TaskEntity taskEntity);

    /**
     * taskid fills {tid} and entityid fills {eid}; these names differ from the {taskid} and
     * {entityid} used by getTaskEntity.
     */
    @DELETE(TASK_ENTITY_DELETE_PATH)
    Call<ServerResponse<Void>> deleteTaskEntity(@Header("Cookie") String mJSESSIONID,
            @Path("tid") UUID taskid,
            @Path("eid") UUID entityid);

    @GET(TASK_ENTITY_INVOICE_LIST_PATH)
    Call<List<TaskEntity>> getTaskEntityForInvoiceList(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id);

    /**
     * A POST to the same URL as getTaskEntityForInvoiceList that adds a filter body; it still
     * returns a plain List.
     */
    @POST(TASK_ENTITY_INVOICE_LIST_PATH)
    Call<List<TaskEntity>> postTaskEntityForInvoiceList(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(TASK_ENTITY_ORDER_LIST_PATH)
    Call<List<TaskEntity>> getTaskEntityForDocOrderList(@Header("Cookie") String mJSESSIONID,
            @Path("orderid") UUID id);

    /**
     * Reads one TaskEntity by task and entity UUIDs.
     */
    @GET(TASK_ENTITY_PATH)
    Call<TaskEntity> getTaskEntity(@Header("Cookie") String mJSESSIONID,
            @Path("taskid") UUID taskid,
            @Path("entityid") UUID entityid);

    /**
     * Task order items per invoice or per doc order UUID, both as plain Lists.
     */
    @GET(TASK_ORDER_ITEM_INVOICE_LIST_PATH)
    Call<List<TaskOrderItem>> getTaskOrderItemForInvoiceList(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    @GET(TASK_ORDER_ITEM_ORDER_LIST_PATH)
    Call<List<TaskOrderItem>> getTaskOrderItemForDocOrderList(@Header("Cookie") String mJSESSIONID, @Path("orderid") UUID id);

    @GET(TASK_ORDER_ITEM_INVOICE_EXPENSE_LIST_PATH)
    Call<List<TaskOrderItemExpense>> getTaskOrderItemExpenseForInvoiceList(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    /**
     * A shortage page for order items.
     */
    @POST(TASK_ORDER_ITEM_SHORTAGE_LIST_PATH)
    Call<FilteredTableResponse<TaskOrderItemShortage>> postTaskOrderItemShortageList(@Header("Cookie") String mJSESSIONID, @Body FilteredTableRequest filteredTableRequest);


    /**
     * A shortage page for tares, built from the filter body.
     */
    @POST(TASK_TARE_SHORTAGE_LIST_PATH)
    Call<FilteredTableResponse<TaskTareShortage>> postTaskTareShortageList(@Header("Cookie") String mJSESSIONID, @Body FilteredTableRequest filteredTableRequest);

    /**
     * Tare lists per invoice or per order UUID, and expenses per invoice.
     */
    @GET(TASK_TARE_INVOICE_LIST_PATH)
    Call<List<TaskTare>> getTaskTareForInvoiceList(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    @GET(TASK_TARE_ORDER_LIST_PATH)
    Call<List<TaskTare>> getTaskTareForDocOrderList(@Header("Cookie") String mJSESSIONID, @Path("orderid") UUID id);

    @GET(TASK_TARE_EXPENSE_INVOICE_LIST_PATH)
    Call<List<TaskTareExpense>> getTaskTareExpenseForInvoiceList(@Header("Cookie") String mJSESSIONID, @Path("invoiceid") UUID id);

    /**
     * GET and POST to the same control list URL both decode into ControlList; the POST adds a
     * filter body.
     */
    @GET(CONTROLLIST_PATH)
    Call<ControlList> getControlList(@Header("Cookie") String mJSESSIONID, @Path("controllist") UUID controllistid);

    @POST(CONTROLLIST_PATH)
    Call<ControlList> postControlList(@Header("Cookie") String mJSESSIONID,
            @Path("controllist") UUID controllistid,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * History per invoice UUID.
     */
    @GET(CONTROLLIST_ITEM_HISTORY_INVOICE_LIST_PATH)
    Call<List<ControlListItemHistory>> getControlListItemHistoryForInvoiceList(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID id);

    /**
     * A GET on controllistitem/{orderid} that decodes ControlListItemInventory items.
     */
    @GET(CONTROLLIST_ITEM_ORDER_LIST_PATH)
    Call<List<ControlListItemInventory>> getControlListItemForDocOrderList(@Header("Cookie") String mJSESSIONID,
            @Path("orderid") UUID id);

    /**
     * Inventory control list items as a page.
     */
    @POST(CONTROLLIST_ITEM_INVENTORY_LIST_PATH)
    Call<FilteredTableResponse<ControlListItemInventory>> postControlListItemInventoryList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filterTableequest);

    /**
     * Difference list per order UUID.
     */
    @GET(CONTROLLIST_ITEM_INVENTORY_ORDER_DIFFERENCE_LIST_PATH)
    Call<List<ControlListItemInventory>> getControlListItemInventoryForDocOrderDifferenceList(
            @Header("Cookie") String mJSESSIONID,
            @Path("orderid") UUID orderid);

    @POST(CONTROLLIST_ITEM_INVENTORY_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<ControlListItemInventory>> postControlListItemInventoryListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filterTableequest);

    /**
     * Finish quantity for regular and inventory control list items; each POSTs a ControlListItem.
     */
    @POST(CONTROLLIST_ITEM_FINISHQUANTITY_SAVE_PATH)
    Call<ServerResponse<Void>> postControlListItemFinishQuantity(
            @Header("Cookie") String mJSESSIONID,
            @Body ControlListItem controlListItem);

    @POST(CONTROLLIST_ITEM_FINISHQUANTITY_INVENTORY_SAVE_PATH)
    Call<ServerResponse<Void>> postControlListItemFinishQuantityInventory(
            @Header("Cookie") String mJSESSIONID,
            @Body ControlListItem controlListItem);

    @POST(CONTROLLIST_ITEM_SAVE_PATH)
    Call<ServerResponse<Void>> postControlListItem(@Header("Cookie") String mJSESSIONID, @Body ControlListItem controlListItem);

    /**
     * Deletes a regular control list item by UUID; inventory items are deleted under
     * controllistitem/inventory/{itemid}.
     */
    @DELETE(CONTROLLIST_ITEM_DELETE_PATH)
    Call<ServerResponse<Void>> deleteControlListItem(@Header("Cookie") String mJSESSIONID, @Path("itemid") UUID id);

    @POST(CONTROLLIST_ITEM_INVENTORY_SAVE_PATH)
    Call<ServerResponse<Void>> postControlListItemInventory(@Header("Cookie") String mJSESSIONID,
            @Body ControlListItem controlListItem);

    @DELETE(CONTROLLIST_ITEM_INVENTORY_DELETE_PATH)
    Call<ServerResponse<Void>> deleteControlListItemInventory(@Header("Cookie") String mJSESSIONID,
            @Path("itemid") UUID id);

    /**
     * A POST with no body; the inventory UUID in the path is all that is sent.
     */
    @POST(CONTROLLIST_ITEM_INVENTORY_SETDEFAULT_PATH)
    Call<ServerResponse<Void>> setControlListItemInventoryDefaultValues(@Header("Cookie") String mJSESSIONID,
            @Path("inventoryid") UUID inventoryid);

    @GET(PRODUCTSELECTIONADDRESS_PRODUCT_LIST_PATH)
    Call<List<ProductSelectionAddress>> getProductSelectionAddressListWithItemsForProduct(
            @Header("Cookie") String mJSESSIONID,
            @Path("prodid") UUID prodid);

    /**
     * The affiliate placeholder {aid} is filled from a String parameter named affiliatename, and
     * whatever text is passed goes into the path, percent-encoded.
     */
    @GET(PRODUCTSELECTIONADDRESS_PRODUCTAFFILIATE_LIST_PATH)
    Call<List<ProductSelectionAddress>> getProductSelectionAddressListWithItemsForProductAffiliate(
            @Header("Cookie") String mJSESSIONID,
            @Path("prodid") UUID prodid,
            @Path("aid") String affiliatename);

    /**
     * Likewise, {whid} is filled from a String parameter named warehousename.
     */
    @GET(PRODUCTSELECTIONADDRESS_PRODUCTWAREHOUSE_LIST_PATH)
    Call<List<ProductSelectionAddress>> getProductSelectionAddressListWithItemsForProductWarehouse(
            @Header("Cookie") String mJSESSIONID,
            @Path("prodid") UUID prodid,
            @Path("whid") String warehousename);

    /**
     * Raw print documents in a ResponseBody; the language and the task UUID fill the path.
     */
    @GET(PRINT_TASK_PRODUCTS_PATH)
    Call<ResponseBody> printTaskProducts(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("taskid") UUID taskid);

    /**
     * The invoice print also uses the taskid placeholder name.
     */
    @GET(PRINT_INVOICE_PATH)
    Call<ResponseBody> printInvoice(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("taskid") UUID taskid);

    /**
     * The gathering print is keyed by invoice UUID.
     */
    @GET(PRINT_PICKLISTITEM_GATHERING_INVOICE_PATH)
    Call<ResponseBody> printPickListItemsGatheringInvoice(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("invoiceid") UUID invoiceid);

    /**
     * visible is a primitive, so the visible query parameter always appears: true gives
     * ?visible=true.
     */
    @GET(PRINT_INVENTORY_NOTORIETY_PATH)
    Call<ResponseBody> printInventoryNotoriety(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("taskid") UUID taskid,
            @Query("visible") boolean visible);

    /**
     * The act print has no visible flag.
     */
    @GET(PRINT_INVENTORY_ACT_PATH)
    Call<ResponseBody> printInventoryAct(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("taskid") UUID taskid);

    /**
     * Raw print document, buffered in memory. visible goes out as a "true" or "false" query value.
     */
    @GET(PRINT_INVENTORY_DIFFERENCE_PATH)
    Call<ResponseBody> printInventoryDifference(@Header("Cookie") String cookie,
            @Path("language") String language,
            @Path("taskid") UUID taskid,
            @Query("visible") boolean visible);

    /**
     * otype is a String, and the reply is a List<OrderItemExpense>.
     */
    @GET(ORDERITEM_EXPENSE_ORDER_LIST_PATH)
    Call<List<OrderItemExpense>> getOrderItemListForDocOrderWithEntityItems(@Header("Cookie") String mJSESSIONID,
            @Path("orderid") UUID id,
            @Path("otype") String otype);

    /**
     * The tare counterpart, returning OrderTareExpense.
     */
    @GET(ORDERTARE_EXPENSE_ORDER_LIST_PATH)
    Call<List<OrderTareExpense>> getOrderTareListForDocOrderWithTarePlaces(@Header("Cookie") String mJSESSIONID,
            @Path("orderid") UUID id,
            @Path("otype") String otype);

    /**
     * A static route is read and deleted by srid; saving POSTs a StaticRoute.
     */
    @GET(STATICROUTE_PATH)
    Call<StaticRoute> getStaticRoute(@Header("Cookie") String mJSESSIONID, @Path("srid") UUID srid);

    @GET(STATICROUTE_LIST_PATH)
    Call<List<StaticRoute>> getStaticRouteList(@Header("Cookie") String mJSESSIONID);

    @POST(STATICROUTE_SAVE_PATH)
    Call<ServerResponse<Void>> postStaticRoute(@Header("Cookie") String mJSESSIONID, @Body StaticRoute staticRoute);

    @DELETE(STATICROUTE_PATH)
    Call<ServerResponse<Void>> deleteStaticRoute(@Header("Cookie") String mJSESSIONID, @Path("srid") UUID srid);

    /**
     * Despite the get prefix, this is a POST with a filter body that returns a DeliveryType page.
     */
    @POST(DELIVERYTYPE_FILTERED_LIST_PATH)
    Call<FilteredTableResponse<DeliveryType>> getDeliveryTypeFilteredList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(DELIVERYTYPE_SAVE_PATH)
    Call<ServerResponse<Void>> postDeliveryType(@Header("Cookie") String mJSESSIONID, @Body DeliveryType deliveryType);

    /**
     * The delete fills {deliverytype} from a UUID, while getDeliveryType uses a String.
     */
    @DELETE(DELIVERYTYPE_PATH)
    Call<ServerResponse<Void>> deleteDeliveryType(@Header("Cookie") String mJSESSIONID, @Path("deliverytype") UUID type);

    /**
     * The start and finish summaries POST a DocOrder and return plain Lists of ProductSummary.
     */
    @POST(PRODUCTSUMMARY_INVENTORYDOCORDER_STARTLIST_PATH)
    Call<List<ProductSummary>> postStartProductSummaryListForInventoryDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docOrder);

    @POST(PRODUCTSUMMARY_INVENTORYDOCORDER_FINISHLIST_PATH)
    Call<List<ProductSummary>> postFinishProductSummaryListForInventoryDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docOrder);

    /**
     * The storage-place summary variant, with StoragePlaceProductSummary elements.
     */
    @POST(STORAGEPLACEPRODUCTSUMMARY_INVENTORYDOCORDER_LIST_PATH)
    Call<List<StoragePlaceProductSummary>> postStartStoragePlaceProductSummaryListForInventoryDocOrder(@Header("Cookie") String mJSESSIONID,
            @Body DocOrder docOrder);

    /**
     * The operativeness page and its export.
     */
    @POST(WAREHAUSEOPERATIVENESS_LIST_PATH)
    Call<FilteredTableResponse<WarehouseOperativeness>> postWarehouseOperativenessFilteredList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(WAREHAUSEOPERATIVENESS_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<WarehouseOperativeness>> postWarehouseOperativenessFilteredListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STATEMENTOFPRODUCTINSTORAGEAREA_LIST_PATH)
    Call<FilteredTableResponse<StatementOfProductInStorageArea>> postStatementOfProductInStorageAreaFilteredList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(STATEMENTOFPRODUCTINSTORAGEAREA_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<StatementOfProductInStorageArea>> postStatementOfProductInStorageAreaFilteredListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * The detail list comes back as a plain List even though the request is a filter.
     */
    @POST(STATEMENTOFPRODUCTINSTORAGEAREADETAIL_LIST_PATH)
    Call<List<StatementOfProductInStorageAreaDetail>> postStatementOfProductInStorageAreaDetailFilteredList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * The total is a single object decoded from the same kind of filter body.
     */
    @POST(STATEMENTOFPRODUCTINSTORAGEAREA_TOTAL_PATH)
    Call<StatementOfProductInStorageAreaTotal> postStatementOfProductInStorageAreaTotal(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(CORRECTIONLIST_PATH)
    Call<FilteredTableResponse<Correction>> postCorrectionFilteredList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(CORRECTIONLIST_EXPORT_PATH)
    Call<FilteredTableResponse<Correction>> postCorrectionFilteredListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Posts the whole List<Correction> in one body.
     */
    @POST(CORRECTIONLIST_SAVE_PATH)
    Call<ServerResponse<Void>> postCorrections(@Header("Cookie") String mJSESSIONID,
            @Body List<Correction> corrections);

    /**
     * One Correction for an invoice; returns ServerResponse<String>.
     */
    @POST(CORRECTION_DOCORDERINVOICE_SAVE_PATH)
    Call<ServerResponse<String>> postCorrectionForDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body Correction correction);

    @POST(TARECORRECTIONLIST_PATH)
    Call<FilteredTableResponse<TareCorrection>> postTareCorrectionFilteredList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(TARECORRECTIONLIST_EXPORT_PATH)
    Call<FilteredTableResponse<TareCorrection>> postTareCorrectionFilteredListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * A tare correction for an invoice, with the same reply type.
     */
    @POST(TARECORRECTION_DOCORDERINVOICE_SAVE_PATH)
    Call<ServerResponse<String>> postTareCorrectionForDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body TareCorrection tareCorrection);

    /**
     * Tare places as a page.
     */
    @POST(TAREPLACE_LIST_PATH)
    Call<FilteredTableResponse<TarePlace>> postTarePlaceList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(EXCHANGE1CREPORT_PATH)
    Call<FilteredTableResponse<Exchange1CReport>> postExchenge1cReportsRequest(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filterTableequest);

    @POST(EXCHANGE1CREPORT_EXPORT_PATH)
    Call<FilteredTableResponse<Exchange1CReport>> postExportExchange1CReport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filterTableequest);

    /**
     * Resend answers with a bare String, not a ServerResponse.
     */
    @POST(EXCHANGE1CREPORT_RESEND_PATH)
    Call<String> postPostResend1CReportRequest(@Header("Cookie") String mJSESSIONID,
            @Body Exchange1CReport exchange1CReport);

    /**
     * The model metadata list is read by GET and saved by POST.
     */
    @GET(MODELMETADATA_LIST_PATH)
    Call<List<ModelMetaData>> getModelMetaDataList(@Header("Cookie") String mJSESSIONID);

    @POST(MODELMETADATA_PATH)
    Call<ServerResponse<Void>> postModelMetaData(@Header("Cookie") String mJSESSIONID, @Body ModelMetaData modelMetaData);

    /**
     * An empty body (no saved filter yet) comes back as null.
     */
    @GET(SAVEDFILTER_PATH)
    Call<SavedFilter> getSavedFilter(@Header("Cookie") String mJSESSIONID, @Path("modelmetadataid") UUID modelMetaDataId);

    /**
     * Saved filters are saved by POST and removed by DELETE with the saved filter UUID.
     */
    @POST(SAVEDFILTER_SAVE_PATH)
    Call<ServerResponse<Void>> postSavedFilter(@Header("Cookie") String mJSESSIONID, @Body SavedFilter savedFilter);

    @DELETE(SAVEDFILTER_DELETE_PATH)
    Call<ServerResponse<Void>> deleteSavedFilter(@Header("Cookie") String mJSESSIONID, @Path("savedfilterid") UUID id);

    /**
     * Comparison of balances as a page built from a filter.
     */
    @POST(COMPARISON_OF_BALANCES_LIST)
    Call<FilteredTableResponse<ComparisonOfBalances>> postComparisonOfBalancesList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Read by correction UUID.
     */
    @GET(CORRECTIONDOCORDERINVOICE_PATH)
    Call<CorrectionDocOrderInvoice> getCorrectionDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("correctiondocorderinvoiceid") UUID correctiondocorderinvoiceid);

    @POST(CORRECTIONDOCORDERINVOICE_LIST_PATH)
    Call<FilteredTableResponse<CorrectionDocOrderInvoice>> postCorrectionDocOrderInvoicesFilteredList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(CORRECTIONDOCORDERINVOICE_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<CorrectionDocOrderInvoice>> postCorrectionDocOrderInvoicesFilteredListExport(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Corrections for an invoice, as a plain List.
     */
    @GET(CORRECTIONDOCORDERINVOICE_INVOICE_LIST_PATH)
    Call<List<CorrectionDocOrderInvoice>> getCorrectionDocOrderInvoiceListForInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("invoiceid") UUID invoiceid);

    @POST(CORRECTIONDOCORDERINVOICE_SAVE_PATH)
    Call<ServerResponse<Void>> postCorrectionDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Body CorrectionDocOrderInvoice correctionDocOrderInvoice);

    @DELETE(CORRECTIONDOCORDERINVOICE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteCorrectionDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("correctiondocorderinvoiceid") UUID id);

    /**
     * Cancel and confirm are POSTs with no body; the UUID in the path selects the correction.
     */
    @POST(CORRECTIONDOCORDERINVOICE_CANCEL_PATH)
    Call<ServerResponse<Void>> cancelCorrectionDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("correctiondocorderinvoiceid") UUID id);

    @POST(CORRECTIONDOCORDERINVOICE_CONFIRM_PATH)
    Call<ServerResponse<Void>> confirmCorrectionDocOrderInvoice(@Header("Cookie") String mJSESSIONID,
            @Path("correctiondocorderinvoiceid") UUID id);

    /**
     * Cancel item and cancel tare each POST the object and return ServerResponse<String>.
     */
    @POST(CORRECTIONITEM_CANCEL_PATH)
    Call<ServerResponse<String>> cancelCorrectionItem(@Header("Cookie") String mJSESSIONID,
            @Body CorrectionItem correctionItem);

    @POST(CORRECTIONTARE_CANCEL_PATH)
    Call<ServerResponse<String>> cancelCorrectionTare(@Header("Cookie") String mJSESSIONID,
            @Body CorrectionTare correctionTare);

    /**
     * A route is read and deleted by UUID.
     */
    @GET(ROUTE_PATH)
    Call<Route> getRoute(@Header("Cookie") String mJSESSIONID, @Path("routeid") UUID id);

    @POST(ROUTE_SAVE_PATH)
    Call<ServerResponse<String>> postRoute(@Header("Cookie") String mJSESSIONID, @Body Route route);

    @DELETE(ROUTE_DELETE_PATH)
    Call<ServerResponse<Void>> deleteRoute(@Header("Cookie") String mJSESSIONID, @Path("routeid") UUID id);

    /**
     * Cancelling a route POSTs the whole Route.
     */
    @POST(ROUTE_CANCEL_PATH)
    Call<ServerResponse<String>> cancelRoute(@Header("Cookie") String mJSESSIONID, @Body Route route);

    @POST(ROUTE_LIST_PATH)
    Call<FilteredTableResponse<Route>> postRoutesFilteredList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(ROUTE_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Route>> postRoutesFilteredListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    /**
     * Person page and export from filters.
     */
    @POST(PERSON_LIST_PATH)
    Call<FilteredTableResponse<Person>> postPersonFilteredList(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(PERSON_LIST_EXPORT_PATH)
    Call<FilteredTableResponse<Person>> postPersonFilteredListExport(@Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @GET(PERSON_PATH)
    Call<Person> getPerson(@Header("Cookie") String mJSESSIONID, @Path("personid") UUID id);

    /**
     * The person save returns ServerResponse<String>.
     */
    @POST(PERSON_SAVE_PATH)
    Call<ServerResponse<String>> postPerson(@Header("Cookie") String mJSESSIONID, @Body Person person);

    @DELETE(PERSON_DELETE_PATH)
    Call<ServerResponse<Void>> deletePerson(@Header("Cookie") String mJSESSIONID, @Path("personid") UUID id);

    /**
     * Area settings as a page.
     */
    @POST(ASSIGNMENT_AREAS_SETTINGS_LIST_PATH)
    Call<FilteredTableResponse<AssignmentAreasSettings>> postAssignmentAreasSettingsFilteredList(
            @Header("Cookie") String mJSESSIONID,
            @Body FilteredTableRequest filteredTableRequest);

    @POST(ASSIGNMENT_AREAS_SETTINGS_SAVE_PATH)
    Call<ServerResponse<Void>> postAssignmentAreasSettings(@Header("Cookie") String mJSESSIONID,
            @Body AssignmentAreasSettings assignmentAreasSettings);

    @DELETE(ASSIGNMENT_AREAS_SETTINGS_DELETE_PATH)
    Call<ServerResponse<Void>> deleteAssignmentAreasSettings(@Header("Cookie") String mJSESSIONID,
            @Path("id") UUID id);

    /**
     * The buffer place lookup returns a List<PickListItem> for the posted item.
     */
    @POST(PICKLISTITEM_BUFFER_PLACE)
    Call<List<PickListItem>> postBufferPlaceForPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    /**
     * The next place lookup, with the same shapes.
     */
    @POST(PICKLISTITEM_NEXT_PLACE)
    Call<List<PickListItem>> postNextPlaceForPickListItem(@Header("Cookie") String mJSESSIONID,
            @Body PickListItem pickListItem);

    @GET()
    Call<UpdateVersion> getVersion(@Url String url);

    /**
     * The label calls send no Cookie header, and Call<Void> discards the reply body.
     */
    @POST(PRINT_ENTITIES_PATH)
    Call<Void> printEntities(@Body List<PrintEntity> entities);

    /**
     * A single-entity label body.
     */
    @POST(PRINT_ENTITY_PATH)
    Call<Void> printEntity(@Body PrintEntity entity);

    /**
     * Weight labels sent as a list.
     */
    @POST(PRINT_WEIGHT_PATH)
    Call<Void> printWeightRequest(@Body List<WeightLabel> labels);

    /**
     * Place labels sent as a list of PrintPlaceLabel.
     */
    @POST(PRINT_PLACE_PATH)
    Call<Void> printPlaceRequest(@Body List<PrintPlaceLabel> labels);

    /**
     * sessionid is a String in the path, separate from the cookie header; it is a POST with no
     * body, so Retrofit sends an empty one.
     */
    @POST(SESSIONS_DESTROY)
    Call<ServerResponse<Void>> sessionDestroy(@Header("Cookie") String mJSESSIONID, @Path("sessionid") String sessionid);
}
