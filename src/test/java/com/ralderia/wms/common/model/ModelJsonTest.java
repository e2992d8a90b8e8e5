/*
 * Checks the JSON mapping and the equals, hashCode and copy rules of the common model classes,
 * using one shared ObjectMapper. Round trips through writeValueAsString and readValue check date
 * formats and that the object read back equals the one written. Copy constructors and copyFrom are
 * checked to give equal objects that do not share state. List fields are checked for null against
 * empty, for row order and for repeated rows.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelJsonTest {

    private final ObjectMapper om = new ObjectMapper();

    @Test
    void datesSurviveAJsonRoundTrip() throws Exception {
        StaticRoute route = new StaticRoute();
        route.setId(UUID.randomUUID());
        route.setRegionType(RegionType.REGION);
        route.setChangeTime(LocalDateTime.of(2026, 12, 17, 1, 2, 3));
        String json = om.writeValueAsString(route);
        // The date and time are written with a space between them, not the ISO "T"; the JSON is
        // passed as the message so a failure shows what was written.
        assertTrue(json.contains("\"change_time\":\"2026-12-17 01:02:03\""), json);
        StaticRoute back = om.readValue(json, StaticRoute.class);
        assertEquals(route.getChangeTime(), back.getChangeTime());
        assertEquals(route, back);

        WarehouseOperativeness day = new WarehouseOperativeness();
        day.setOperativenessDate(LocalDate.of(2026, 2, 28));
        String dayJson = om.writeValueAsString(day);
        assertEquals(day.getOperativenessDate(),
                om.readValue(dayJson, WarehouseOperativeness.class).getOperativenessDate());
    }

    @Test
    void serverErrorBodyGivesMessageKeyAndData() throws Exception {
        // The raw ServerResponse class is read, so assigning it to a parameterised type needs the
        // unchecked suppression; the snake_case "message_key" maps to getMessageKey.
        @SuppressWarnings("unchecked")
        ServerResponse<LinkedHashMap> resp = om.readValue(
                "{\"status\":409,\"message_key\":\"error.product.exists\",\"data\":\"A-1\"}", ServerResponse.class);
        assertEquals(409, resp.getStatus());
        assertEquals("error.product.exists", resp.getMessageKey());
        // String.valueOf lets the check pass whatever Java type the data field was read into.
        assertEquals("A-1", String.valueOf(resp.getData()));
    }

    @Test
    void areaEqualsPairsEachCounterpartyOnce() {
        AddGatheringCounterparty a = new AddGatheringCounterparty();
        a.setId(UUID.randomUUID());
        AddGatheringCounterparty b = new AddGatheringCounterparty();
        b.setId(UUID.randomUUID());
        StorageArea twice = new StorageArea();
        // Both lists have two rows, so a check on size plus membership alone would find them
        // equal; the test expects them to differ.
        twice.setAddGatheringCounterparties(List.of(a, a));
        StorageArea both = new StorageArea(twice);
        both.setAddGatheringCounterparties(List.of(a, b));
        assertFalse(both.equals(twice));
        // A null list and an empty list are expected to be equal in both directions and to hash
        // alike.
        StorageArea none = new StorageArea(twice);
        none.setAddGatheringCounterparties(null);
        twice.setAddGatheringCounterparties(List.of());
        assertTrue(none.equals(twice) && twice.equals(none));
        assertEquals(none.hashCode(), twice.hashCode());
    }

    @Test
    void addGatheringEntryEqualsItsCopyAndItsJson() throws Exception {
        AddGatheringCounterparty entry = new AddGatheringCounterparty();
        entry.setId(UUID.randomUUID());
        entry.setMaxAddGatheringCount(2);
        AddGatheringCounterparty back = om.readValue(om.writeValueAsString(entry), AddGatheringCounterparty.class);
        assertEquals(entry, new AddGatheringCounterparty(entry));
        assertEquals(entry, back);
        assertEquals(entry.hashCode(), back.hashCode());
        // Changing only maxAddGatheringCount must break equality, so that field takes part in
        // equals.
        back.setMaxAddGatheringCount(3);
        assertFalse(entry.equals(back));
    }

    @Test
    void areaCopyHasItsOwnAddGatheringParams() {
        StorageArea area = new StorageArea();
        StorageArea copy = new StorageArea(area);
        // The flag set on the copy must not show on the source.
        copy.setAllowAddGathering(true);
        assertFalse(area.isAllowAddGathering());
    }

    @Test
    void orderRowOfProductWithoutUnitIsColouredByQuantity() throws Exception {
        // The product has no unit; quantity 3 is less than order_quantity 5, and the expected
        // colour is "yellow".
        TaskOrderItem row = om.readValue(
                "{\"order_item\":{},\"product\":{},\"quantity\":3,\"order_quantity\":5}", TaskOrderItem.class);
        assertEquals("yellow", row.getColor());
    }

    @Test
    void productCopyFromTakesLayerSizesAndPivotAddresses() {
        Product edited = new Product();
        edited.setId(UUID.randomUUID());
        edited.getStoragePivotAddresses().add(new ProductStoragePivotAddress());
        // old starts as a copy of edited, then loses its pivot addresses and gets layer sizes, so
        // copyFrom must carry both the sizes and the emptied list back into edited.
        Product old = new Product(edited);
        old.getStoragePivotAddresses().clear();
        old.setBundlingLayerL(1.2);
        old.setBundlingLayerW(0.8);
        old.setBundlingLayerH(0.3);
        old.setBundlingLayerV(0.288);
        edited.copyFrom(old);
        assertEquals(old, edited);
        // A null list equals an empty one and hashes alike.
        edited.setStoragePivotAddresses(null);
        assertEquals(old.hashCode(), edited.hashCode());
    }

    @Test
    void listEqualsComparesRowsInOrder() {
        ListEqualsUtils<Quality> utils = new ListEqualsUtils<>();
        Quality good = new Quality();
        good.setName("good");
        Quality defect = new Quality(good);
        defect.setDefect(true);
        assertTrue(utils.listEquals(List.of(good, defect), List.of(new Quality(good), new Quality(defect))));
        // listEquals compares position by position, so the same rows swapped differ, and null is
        // not taken as equal to an empty list here.
        assertFalse(utils.listEquals(List.of(good, defect), List.of(defect, good)));
        assertFalse(utils.listEquals(List.of(good), List.of(good, defect)));
        assertFalse(utils.listEquals(null, List.of()));
        // The selection mark is not content, so a reload does not count a ticked row as changed.
        Quality ticked = new Quality(good);
        ticked.setSelected(true);
        assertTrue(utils.listEquals(List.of(good), List.of(ticked)));
    }

    @Test
    void orderEqualsMatchesEachRowOnce() {
        Entity first = new Entity();
        first.setCode("E-1");
        Entity second = new Entity();
        second.setCode("E-2");
        DocOrder order = new DocOrder();
        order.setEntities(List.of(first, second));
        DocOrder changed = new DocOrder();
        // Both lists have two rows, yet first twice must not match first plus second; the swapped
        // order below is then expected to be equal.
        changed.setEntities(List.of(first, first));
        assertFalse(changed.equals(order));
        changed.setEntities(List.of(second, first));
        assertEquals(order, changed);
    }

    @Test
    void orderFreeListsCountRepeatedRows() {
        PickListItem a = new PickListItem();
        a.setId(UUID.randomUUID());
        PickListItem b = new PickListItem();
        b.setId(UUID.randomUUID());
        PickList twice = new PickList();
        // Two copies of a against b and a must differ even though each list holds a.
        twice.getItems().addAll(List.of(a, a));
        PickList both = new PickList();
        both.getItems().addAll(List.of(b, a));
        assertFalse(twice.equals(both));
        PickList none = new PickList();
        none.setItems(null);
        // A fresh PickList already has a non-null items list, as the addAll calls above rely on,
        // and an empty one is expected to equal a null one.
        assertTrue(none.equals(new PickList()));
        assertEquals(none.hashCode(), new PickList().hashCode());
    }

    @Test
    void expenseTareEqualsAnotherWithTheSameContent() {
        TaskTareExpense tare = new TaskTareExpense();
        tare.setId(UUID.randomUUID());
        tare.setQuantity(3);
        TaskTareExpense same = new TaskTareExpense(tare);
        assertEquals(tare, same);
        assertEquals(tare.hashCode(), same.hashCode());
        same.setQuantity(4);
        assertFalse(tare.equals(same));
    }

    @Test
    void stockUnitListsEachOrderAndComparesQuantity() {
        EntityItem stock = new EntityItem();
        stock.setId(UUID.randomUUID());
        stock.setQuantity(5.0);
        // Codes 12, 1, 12 must give "12, 1": the repeat is dropped, first-seen order is kept and
        // the codes are joined with ", ".
        for (String code : List.of("12", "1", "12")) {
            DocOrder order = new DocOrder();
            order.setCode(code);
            PickListItemPart part = new PickListItemPart();
            part.setOrder(order);
            stock.getPickItemsPart().add(part);
        }
        assertEquals("12, 1", stock.getPickOutDocOrders());
        EntityItem counted = new EntityItem(stock);
        assertEquals(stock, counted);
        // Quantity 5.0 against 4.0 must make the copy differ from the source.
        counted.setQuantity(4.0);
        assertFalse(counted.equals(stock));
    }
}
