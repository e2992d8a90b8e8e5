/*
 * Carries a product's assortment as JSON: an id and the list of component products, which are
 * compared and hashed together.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Assortment of a product: the products it is made of. Its id is the product's own id.
 */
public class ProductSpec {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("products")
    private List<Product> products;

    public ProductSpec() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Returns the held list itself, so changes made to it show up in this spec and in its
     * equality.
     */
    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSpec that = (ProductSpec) o;
        // List equality is positional, so the same products in a different order make two specs
        // unequal.
        return Objects.equals(id, that.id) &&
                Objects.equals(products, that.products);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, products);
    }
}
