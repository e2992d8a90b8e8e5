/*
 * Describes one counterparty as Jackson reads and writes it: each field maps to a snake_case JSON
 * key, and change_time passes through LocalDateTimeSerializer and LocalDateTimeDeserializer.
 * Nested values such as parent, partner and staticRoute are whole objects rather than ids, so
 * equals and hashCode descend into them. The copy constructor gives an editor an object whose own
 * fields and two lists can change without touching the source, while nested objects stay shared.
 * equals and hashCode cover the same set of fields, so an instance can sit in a hash set or map as
 * long as those fields are not changed afterwards.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Counterparty: a supplier, customer, producer, carrier or owner of goods, with its contracts and
 * the warehouses where it may deliver more than ordered. parent is the main counterparty. selected
 * is the row mark of choice lists and stays out of JSON and equals; the copy constructor and equals
 * leave changeTime out.
 */
public class Counterparty implements Selectable {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("short_name")
    private String shortName;

    @JsonProperty("law_type")
    private CounterpartyLawType lawType;

    @JsonProperty("address")
    private String address;

    @JsonProperty("ship_address")
    private String shipAddress;

    @JsonProperty("edrpou")
    private String edrpou;

    @JsonProperty("inn")
    private String inn;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("email")
    private String email;

    @JsonProperty("comment")
    private String comment;

    /**
     * The six role flags from here on are independent primitives: a counterparty may be supplier
     * and customer at once, and a key missing from the JSON leaves its flag false rather than
     * null.
     */
    @JsonProperty("owner")
    private boolean owner;

    @JsonProperty("customer")
    private boolean customer;

    @JsonProperty("supplier")
    private boolean supplier;

    @JsonProperty("producer")
    private boolean producer;

    @JsonProperty("carrier")
    private boolean carrier;

    @JsonProperty("employee")
    private boolean employee;

    /**
     * Unlike the role flags, active is an object and stays null when the JSON omits it.
     */
    @JsonProperty("active")
    private ActiveType active;

    /**
     * Boxed so that an absent value stays null instead of becoming 0.0; equals relies on
     * Double.equals, under which 0.0 and -0.0 differ and NaN equals NaN.
     */
    @JsonProperty("allowable_supplier_expiration_date")
    private Double allowableSupplierExpirationDate;

    @JsonProperty("static_route")
    private StaticRoute staticRoute;

    /**
     * A full nested counterparty, not an id: equals and hashCode walk up the parent chain, so two
     * rows that differ only in a field of their parents are unequal.
     */
    @JsonProperty("parent")
    private Counterparty parent;

    @JsonProperty("partner")
    private Partner partner;

    /**
     * Null and an empty list are different values here: equals treats them as unequal, and the
     * copy constructor keeps a null list null.
     */
    @JsonProperty("contracts")
    private List<CounterpartyContract> contracts;

    /**
     * Follows the same null-versus-empty rule as contracts; equals compares the entries in list
     * order, each by its own equals.
     */
    @JsonProperty("allow_more_receipted_list")
    private List<CounterpartyAllowMoreReceipted> allowMoreReceiptedList;

    /**
     * Written by LocalDateTimeSerializer as text in yyyy-MM-dd HH:mm:ss, so any fraction of a
     * second is dropped on the way out.
     */
    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    /**
     * Because hashCode skips it as well, marking or unmarking a row never moves it inside a
     * HashSet or HashMap; a copy made by the copy constructor starts unselected.
     */
    @JsonIgnore
    private boolean selected;

    public Counterparty() {
    }

    /**
     * Assigns field by field: strings, primitives and the law type and active values go across
     * directly, while staticRoute, parent and partner are shared with src, so editing one of those
     * through the copy edits the source as well.
     */
    public Counterparty(Counterparty src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.shortName = src.shortName;
        this.lawType = src.lawType;
        this.address = src.address;
        this.shipAddress = src.shipAddress;
        this.edrpou = src.edrpou;
        this.inn = src.inn;
        this.phone = src.phone;
        this.email = src.email;
        this.comment = src.comment;
        this.owner = src.owner;
        this.customer = src.customer;
        this.supplier = src.supplier;
        this.producer = src.producer;
        this.carrier = src.carrier;
        this.employee = src.employee;
        this.active = src.active;
        this.allowableSupplierExpirationDate = src.allowableSupplierExpirationDate;
        this.staticRoute = src.staticRoute;
        this.parent = src.parent;
        this.partner = src.partner;
        // A fresh ArrayList lets the copy gain or lose contracts without changing the source list;
        // the contract objects themselves are still shared.
        if (src.contracts != null) {
            this.contracts = new ArrayList<>(src.contracts);
        }
        // Applies the same shallow copy to the allow-more-receipted rows; a null source list stays
        // null rather than becoming empty, so the copy still equals its source.
        if (src.allowMoreReceiptedList != null) {
            this.allowMoreReceiptedList = new ArrayList<>(src.allowMoreReceiptedList);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public CounterpartyLawType getLawType() {
        return lawType;
    }

    public void setLawType(CounterpartyLawType lawType) {
        this.lawType = lawType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShipAddress() {
        return shipAddress;
    }

    public void setShipAddress(String shipAddress) {
        this.shipAddress = shipAddress;
    }

    public String getEdrpou() {
        return edrpou;
    }

    public void setEdrpou(String edrpou) {
        this.edrpou = edrpou;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public boolean isProducer() {
        return producer;
    }

    public void setProducer(boolean producer) {
        this.producer = producer;
    }

    public boolean isCarrier() {
        return carrier;
    }

    public void setCarrier(boolean carrier) {
        this.carrier = carrier;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setEmployee(boolean employee) {
        this.employee = employee;
    }

    public ActiveType getActive() {
        return active;
    }

    public void setActive(ActiveType active) {
        this.active = active;
    }

    public Double getAllowableSupplierExpirationDate() {
        return allowableSupplierExpirationDate;
    }

    public void setAllowableSupplierExpirationDate(Double allowableSupplierExpirationDate) {
        this.allowableSupplierExpirationDate = allowableSupplierExpirationDate;
    }

    public StaticRoute getStaticRoute() {
        return staticRoute;
    }

    public void setStaticRoute(StaticRoute staticRoute) {
        this.staticRoute = staticRoute;
    }

    public Counterparty getParent() {
        return parent;
    }

    public void setParent(Counterparty parent) {
        this.parent = parent;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public List<CounterpartyContract> getContracts() {
        return contracts;
    }

    public void setContracts(List<CounterpartyContract> contracts) {
        this.contracts = contracts;
    }

    public List<CounterpartyAllowMoreReceipted> getAllowMoreReceiptedList() {
        return allowMoreReceiptedList;
    }

    public void setAllowMoreReceiptedList(List<CounterpartyAllowMoreReceipted> allowMoreReceiptedList) {
        this.allowMoreReceiptedList = allowMoreReceiptedList;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Shows the counterparty by its full name, not its code or short name; the result is null when
     * name is unset.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Compares every persisted field but the change time, using Objects.equals for references and
     * == for the six flags; lists compare element by element in order, and parent recurses into
     * the parent's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Counterparty that = (Counterparty) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name) &&
                Objects.equals(shortName, that.shortName) &&
                Objects.equals(lawType, that.lawType) &&
                Objects.equals(address, that.address) &&
                Objects.equals(shipAddress, that.shipAddress) &&
                Objects.equals(edrpou, that.edrpou) &&
                Objects.equals(inn, that.inn) &&
                Objects.equals(phone, that.phone) &&
                Objects.equals(email, that.email) &&
                Objects.equals(comment, that.comment) &&
                owner == that.owner &&
                customer == that.customer &&
                supplier == that.supplier &&
                producer == that.producer &&
                carrier == that.carrier &&
                employee == that.employee &&
                Objects.equals(active, that.active) &&
                Objects.equals(allowableSupplierExpirationDate, that.allowableSupplierExpirationDate) &&
                Objects.equals(staticRoute, that.staticRoute) &&
                Objects.equals(parent, that.parent) &&
                Objects.equals(partner, that.partner) &&
                Objects.equals(contracts, that.contracts) &&
                Objects.equals(allowMoreReceiptedList, that.allowMoreReceiptedList);
    }

    /**
     * Hashes exactly the fields equals compares, so equal counterparties get equal hashes; since
     * parent and both lists are included, changing any of them after the object enters a hash set
     * makes it unreachable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, shortName, lawType, address, shipAddress, edrpou, inn, phone, email,
                comment, owner, customer, supplier, producer, carrier, employee, active,
                allowableSupplierExpirationDate, staticRoute, parent, partner, contracts,
                allowMoreReceiptedList);
    }
}
