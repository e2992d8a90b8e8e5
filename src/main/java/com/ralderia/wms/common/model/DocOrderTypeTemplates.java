/*
 * Associates a document order type with an invoice template string, exposed in JSON as
 * doc_order_type and invoice_template. It defines no copy constructor, equals or hashCode, so
 * instances compare by identity.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocOrderTypeTemplates {

    @JsonProperty("doc_order_type")
    private DocOrderType docOrderType;

    @JsonProperty("invoice_template")
    private String invoiceTemplate;

    public DocOrderType getDocOrderType() {
        return this.docOrderType;
    }

    public void setDocOrderType(DocOrderType value) {
        this.docOrderType = value;
    }

    public String getInvoiceTemplate() {
        return invoiceTemplate;
    }

    public void setInvoiceTemplate(String invoiceTemplate) {
        this.invoiceTemplate = invoiceTemplate;
    }
}
