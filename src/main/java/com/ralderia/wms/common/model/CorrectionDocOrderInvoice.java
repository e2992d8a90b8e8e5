/*
 * Represents a correction of one invoice: it holds the invoice, a status, flags, and lists of
 * corrected items and tare, and maps them to JSON. The no-argument constructor starts with an
 * empty invoice and empty lists. The copy constructor rebuilds the invoice and every list element
 * through their own copy constructors. The many @JsonIgnore getters delegate to the invoice or its
 * doc order and return null, or 0 for the entity count, when a link is missing. equals compares
 * the scalar fields and invoice exactly and both lists without regard to order, while hashCode
 * hashes only scalar fields that equals also checks.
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

/**Корректировка накладной*/
public class CorrectionDocOrderInvoice {
    public static final String METADATA_INCOME_NAME = "correction_docorder_invoice_income";
    /**
     * Public constant that no code in this class reads.
     */
    public static final int ALLOW_CORRECTION_DAYS = 7;
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("invoice")
    private DocOrderInvoice invoice;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)@JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("correction_date")
    private LocalDateTime correctionDate;
    @JsonProperty("status")
    private CorrectionStatus status;
    /**
     * Defaults to false, so JSON that omits "imported" leaves it false.
     */
    @JsonProperty("imported")
    private boolean imported = false;
    @JsonSerialize(using = LocalDateTimeSerializer.class)@JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;
    @JsonIgnore
    private boolean deleted;
    /**
     * These two flags have package access rather than private, yet still serialize as safe_to_edit
     * and safe_to_delete through their annotations.
     */
    @JsonProperty("safe_to_edit")
    boolean safeToEdit;
    @JsonProperty("safe_to_delete")
    boolean safeToDelete;

    @JsonProperty("items")
    private List<CorrectionItem> items;
    @JsonProperty("tare")
    private List<CorrectionTare> tare;

    /**
     * Creates a placeholder invoice and empty lists so that a fresh instance has non-null invoice,
     * items and tare, which the delegating getters and equals then see.
     */
    public CorrectionDocOrderInvoice() {
        invoice = new DocOrderInvoice();
        items = new ArrayList<>();
        tare = new ArrayList<>();
    }

    /**
     * A null source leaves every field null, including invoice, items and tare, unlike the
     * no-argument constructor. A null list in the source stays null here rather than becoming
     * empty. Each item and tare entry is rebuilt by its own copy constructor, so the new lists
     * hold no element objects of the source.
     */
    public CorrectionDocOrderInvoice(CorrectionDocOrderInvoice src) {
        if (src == null)
            return;
        id = src.id;
        invoice = new DocOrderInvoice(src.invoice);
        correctionDate = src.correctionDate;
        status = src.status;
        changeTime = src.changeTime;
        imported = src.imported;
        deleted = src.deleted;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;
        if(src.items!=null){
            items = new ArrayList<>();
            for(int i=0;i<src.items.size();i++){
                CorrectionItem item = new CorrectionItem(src.items.get(i));
                items.add(item);
            }
        }
        if (src.tare != null) {
            tare = new ArrayList<>();
            for (int i = 0; i < src.tare.size(); i++) {
                CorrectionTare ot = new CorrectionTare(src.tare.get(i));
                tare.add(ot);
            }
        }
    }

    public UUID getId() {return id;}

    public void setId(UUID id) {this.id = id;}

    public DocOrderInvoice getInvoice() {return invoice;}

    public void setInvoice(DocOrderInvoice invoice) {this.invoice = invoice;}

    public LocalDateTime getCorrectionDate() { return correctionDate; }

    public void setCorrectionDate(LocalDateTime correctionDate) { this.correctionDate = correctionDate; }

    public CorrectionStatus getStatus() { return status; }

    public void setStatus(CorrectionStatus status) { this.status = status; }

    public LocalDateTime getChangeTime() { return changeTime; }

    public void setChangeTime(LocalDateTime changeTime) { this.changeTime = changeTime; }

    public boolean isImported() { return imported; }

    public void setImported(boolean imported) { this.imported = imported; }

    public boolean isDeleted() {return deleted;}

    public void setDeleted(boolean deleted) {this.deleted = deleted;}

    public boolean isSafeToEdit() { return safeToEdit; }

    public void setSafeToEdit(boolean safeToEdit) { this.safeToEdit = safeToEdit; }

    public boolean isSafeToDelete() { return safeToDelete; }

    public void setSafeToDelete(boolean safeToDelete) { this.safeToDelete = safeToDelete; }

    public List<CorrectionItem> getItems() { return items; }

    public void setItems(List<CorrectionItem> items) {this.items = items;}

    public List<CorrectionTare> getTare() {return tare;}

    public void setTare(List<CorrectionTare> tare) {this.tare = tare;}

    /**
     * Returns null, not the string "null", when there is no invoice. Otherwise the text comes
     * entirely from the invoice.
     */
    @Override
    public String toString() {
        if (invoice!=null){
            return invoice.toString();
        }
        return null;
    }

    @JsonIgnore
    public Warehouse getWarehouse(){
        if (invoice!=null && invoice.getDocOrder()!=null) {
            return invoice.getDocOrder().getWarehouse();
        }
        return null;
    }

    /**
     * Both the doc order and its warehouse may be missing; either gap gives null instead of an
     * exception.
     */
    @JsonIgnore
    public Affiliate getAffiliate(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            Warehouse warehouse = invoice.getDocOrder().getWarehouse();
            return warehouse != null ? warehouse.getAffiliate() : null;
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getDocOrderStorageArea(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getStorageArea();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getPlannedDate(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getPlannedDate();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getFinishDate(){
        if (invoice!=null){
            return invoice.getFinishDate();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getOrderCreateDate(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getCreateDate();
        }
        return null;
    }

    @JsonIgnore
    public String getDocOrderIncomeCode(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getDocOrderIncomeCode();
        }
        return null;
    }

    @JsonIgnore
    public String getOrderCode(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getCode();
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode(){
        if (invoice!=null){
            return invoice.getCode();
        }
        return null;
    }

    @JsonIgnore
    public DocOrderType getOrderType(){
        if (invoice!=null && invoice.getDocOrder()!=null) {
            return invoice.getDocOrder().getType();
        }
        return null;
    }

    /**
     * Returns an int, so a missing invoice reports 0 entities rather than null.
     */
    @JsonIgnore
    public int getEntitiesCount(){
        if (invoice!=null) {
            return invoice.getEntitiesCount();
        }
        return 0;
    }

    @JsonIgnore
    public RegionType getRegionType(){
        if (invoice!=null){
            return invoice.getRegionType();
        }
        return null;
    }

    @JsonIgnore
    public Quality getQuality(){
        if (invoice!=null) {
            return invoice.getQuality();
        }
        return null;
    }

    @JsonIgnore
    public Counterparty getCounterparty(){
        if (invoice!=null){
            return invoice.getCounterparty();
        }
        return null;
    }

    @JsonIgnore
    public String getCounterpartyCode(){
        if (invoice!=null){
            return invoice.getCounterpartyCode();
        }
        return null;
    }

    @JsonIgnore
    public String getCounterpartyShortName(){
        if (invoice!=null){
            return invoice.getCounterpartyShortName();
        }
        return null;
    }

    @JsonIgnore
    public String getRecipientName(){
        if (invoice!=null){
            return invoice.getRecipientName();
        }
        return null;
    }

    @JsonIgnore
    public StaticRoute getStaticRoute(){
        if (invoice!=null){
            return invoice.getStaticRoute();
        }
        return null;
    }

    @JsonIgnore
    public String getOrderComments(){
        if (invoice!=null){
            return invoice.getOrderComments();
        }
        return null;
    }

    @JsonIgnore
    public String getDocNumber(){
        if (invoice!=null){
            return invoice.getDocNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getBasisDocNumber(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getBasisDocNumber();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CorrectionDocOrderInvoice that = (CorrectionDocOrderInvoice) o;
        // The invoice is compared first through DocOrderInvoice's own equals, so a different
        // invoice ends the check before any field or list work.
        if (!Objects.equals(invoice, that.invoice))
            return false;
        boolean res = Objects.equals(id, that.id) &&
               Objects.equals(correctionDate, that.correctionDate) &&
                Objects.equals(status, that.status) &&
                imported == that.imported &&
                deleted == that.deleted &&
                safeToEdit == that.safeToEdit &&
                safeToDelete == that.safeToDelete
                ;
        if (!res){
            return res;
        }
        // Lists are compared without regard to order. Sizes must match, and each element there
        // is matched at most once, until the count reaches this list's size. For [A, B] against
        // [B, A], A and B each match once, giving 2, which equals the size.
        if (items !=null){
            // A null list and an empty list count as equal. A null list against a non-empty one,
            // or lists of different sizes, is unequal.
            if (that.items !=null){
                if (items.size() != that.items.size())
                    return false;
            }
            else {
                if (items.size()>0)
                    return false;
            }
            int matchesCount=0;
            // used marks entries of that.items already matched, so duplicates are not counted
            // twice. For example, [A, A] against [A, B] matches A once, giving 1 against size 2,
            // so the result is false.
            boolean[] used = new boolean[items.size()];
            for(int i = 0; i< items.size(); i++){
                for (int j = 0; j< that.items.size(); j++){
                    if (!used[j] && items.get(i).equals(that.items.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != items.size())
                return false;
        }
        else{
            if (that.items != null && !that.items.isEmpty())
                return false;
        }

        // Tare lists follow the same null, size and order-free matching rules as items.
        if (tare !=null){
            if (that.tare !=null){
                if (tare.size() != that.tare.size())
                    return false;
            }
            else{
                if (tare.size()>0)
                    return false;
            }
            int matchesCount=0;
            boolean[] used = new boolean[tare.size()];
            for(int i=0;i<tare.size();i++){
                for (int j=0; j<that.tare.size(); j++){
                    if (!used[j] && tare.get(i).equals(that.tare.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != tare.size())
                return false;
        }
        else{
            if (that.tare != null && !that.tare.isEmpty())
                return false;
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Leaves out invoice, status and both lists, and uses only fields that equals also
        // compares, so equal objects always get the same hash.
        return Objects.hash(id, correctionDate, imported, deleted, safeToEdit, safeToDelete);
    }
}
