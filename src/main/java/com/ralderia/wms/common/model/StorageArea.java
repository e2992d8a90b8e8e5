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
 * Складская зона.
 */
public class StorageArea implements Selectable {
    /**
     * Имя объекта метаданных.
     */
    public static final String METADATA_NAME = "storagearea";

    /**
     * Максимальная длина кода зоны
     */
    public static final int CODE_MAX_LENGTH = 40;

    /**
     * Идентификатор.
     */
    @JsonProperty("id")
    private UUID id;

    /**
     * Код.
     */
    @JsonProperty("code")
    private String code;

    /**
     * Код 1 С.
     */
    @JsonProperty("code1c")
    private String code1c;

    /**
     * Название.
     */
    @JsonProperty("name")
    private String name;

    /**
     * Склад-владелец зоны.
     */
    @JsonProperty("warehouse")
    private Warehouse wh;

    /**
     * Зона отгрузки
     */
    @JsonProperty("out")
    private boolean out;

    /**
     * Зона приемки
     */
    @JsonProperty("in")
    private boolean in;

    /**
     * Зона хранения
     */
    @JsonProperty("store")
    private boolean store;

    /**
     * Производство
     */
    @JsonProperty("production")
    private boolean production;

    /**
     * Тип зоны.
     */
    @JsonProperty("area_type")
    private AreaType areaType;

    /**
     * Признак, является ли зона зоной тары
     */
    @JsonProperty("tare_area")
    private boolean tareArea;

    /**
     * Параметры добавочной сборки
     */
    @JsonProperty("add_gathering_params")
    private AddGatheringParams addGatheringParams;

    /**
     * Контрагенты для добавочной сборки
     */
    @JsonProperty("add_gathering_counterparties")
    private List<AddGatheringCounterparty> addGatheringCounterparties = new ArrayList<>();

    /**
     * Торговые точки для добавочной сборки
     */
    @JsonProperty("add_gathering_retail_warehouses")
    private List<AddGatheringRetailWarehouse> addGatheringRetailWarehouses = new ArrayList<>();

    /**
     * Список качеств товаров зоны
     */
    @JsonProperty("qualities")
    private List<Quality> qualities;

    /**
     * Время последнего изменения.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    /**
     * Признак удалённости.
     */
    @JsonIgnore
    private boolean deleted;

    /**
     * Готовность к изменению.
     */
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;

    /**
     * Признак безопасности удаления.
     */
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    /**
     * Не проверять вес
     */
    @JsonProperty("allow_not_check_weight")
    private boolean allowNotCheckWeight;

    /**
     * Разрешить несколько товаров по одному артикулу
     */
    @JsonProperty("allow_different_product_for_article")
    private boolean allowDifferentProductForArticle;

    /**
     * Обрабатывать фасовку или нет
     */
    @JsonProperty("check_packing")
    private boolean checkPacking;

    /**
     * Зона - совпадающие типы заказа
     */
    @JsonIgnore
    private List<String> matchedDocOrderType;


    /**
     * Признак выбора зоны.
     */
    private boolean selected;

    /**
     * Критерий выбора хранимой единицы.
     */
    @JsonProperty("selection_strategy")
    private SelectionStrategy selectionStrategy;

    /**
     * Порядок выбора ячеек
     */
    @JsonProperty("place_selection_strategy")
    private PlaceSelectionStrategy placeSelectionStrategy;

    /**
     * Наименование филиала склада-владельца
     */
    @JsonIgnore
    private String affiliateName;


    /**
     * Конструктор.
     */
    public StorageArea() {
        // Only this constructor creates default parameters. While they are null, the delegating
        // add-gathering accessors below read false or 0 and drop every write.
        addGatheringParams = new AddGatheringParams();

        addGatheringCounterparties = new ArrayList<>();
        addGatheringRetailWarehouses = new ArrayList<>();
    }

    /**
     * Конструктор копирования.
     */
    public StorageArea(StorageArea other) {
        // A null source leaves every field at its default, including a null addGatheringParams,
        // because this constructor does not call the no-argument one. The two add-gathering lists
        // are still empty lists from their field initializers.
        if (other == null) {
            return;
        }

        // Scalars and wh are plain assignments, so the copy shares the same warehouse with the
        // source. The parameters get their own object, so a change made through them leaves the
        // source alone; a null stays null.
        this.id = other.id;
        this.code = other.code;
        this.code1c = other.code1c;
        this.name = other.name;
        this.wh = other.wh;
        this.out = other.out;
        this.in = other.in;
        this.store = other.store;
        this.production = other.production;
        this.selectionStrategy = other.selectionStrategy;
        this.placeSelectionStrategy = other.placeSelectionStrategy;
        this.areaType = other.areaType;
        this.allowNotCheckWeight = other.allowNotCheckWeight;
        this.allowDifferentProductForArticle = other.allowDifferentProductForArticle;
        this.checkPacking = other.checkPacking;
        this.tareArea = other.tareArea;
        this.addGatheringParams = other.addGatheringParams != null ? new AddGatheringParams(other.addGatheringParams) : null;

        // Each entry is rebuilt through its copy constructor into this object's own list, so
        // adding or removing entries later leaves the source list alone. The source lists must be
        // non-null here.
        this.addGatheringCounterparties.clear();
        for (AddGatheringCounterparty agcp : other.addGatheringCounterparties) {
            AddGatheringCounterparty newAgcp = new AddGatheringCounterparty(agcp);
            this.addGatheringCounterparties.add(newAgcp);
        }

        this.addGatheringRetailWarehouses.clear();
        for (AddGatheringRetailWarehouse agrw : other.addGatheringRetailWarehouses) {
            AddGatheringRetailWarehouse newAgrw = new AddGatheringRetailWarehouse(agrw);
            this.addGatheringRetailWarehouses.add(newAgrw);
        }

        // A null qualities list stays null in the copy. Otherwise every element goes through the
        // Quality copy constructor.
        if (other.qualities != null) {
            this.qualities = new ArrayList<>();
            for (int i = 0; i < other.qualities.size(); i++) {
                Quality q = new Quality(other.qualities.get(i));
                this.qualities.add(q);
            }
        }

        // changeTime, safeToEdit, safeToDelete, selected, matchedDocOrderType and affiliateName
        // are not carried over and keep their defaults in the copy.
        this.deleted = other.deleted;
    }

    /**
     * Возвращает идентификатор.
     *
     * @return идентификатор
     */
    public UUID getId() {
        return id;
    }

    /**
     * Сохраняет идентификатор.
     *
     * @param id идентификатор
     */
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Возвращает код.
     *
     * @return код
     */
    public String getCode() {
        return code;
    }

    /**
     * Сохраняет код.
     *
     * @param code код
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Возвращает код 1c.
     *
     * @return код 1c
     */
    public String getCode1c() {
        return code1c;
    }

    /**
     * Сохраняет код 1c.
     *
     * @param code1c код 1c
     */
    public void setCode1c(String code1c) {
        this.code1c = code1c;
    }

    /**
     * Возвращает наименование.
     *
     * @return наименование
     */
    public String getName() {
        return name;
    }

    /**
     * Сохраняет наименование.
     *
     * @param name наименование
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Возвращает склад-владелец.
     *
     * @return склад-владелец
     */
    public Warehouse getWh() {
        return wh;
    }

    /**
     * Сохраняет склад-владелец.
     *
     * @param wh склад-владелец
     */
    public void setWh(Warehouse wh) {
        this.wh = wh;
    }

    /**
     * Возвращает зона отгрузки.
     *
     * @return зона отгрузки
     */
    public boolean isOut() {
        return out;
    }

    /**
     * Сохраняет зона отгрузки.
     *
     * @param out зона отгрузки
     */
    public void setOut(boolean out) {
        this.out = out;
    }

    /**
     * Возвращает зона приемки.
     *
     * @return зона приемки
     */
    public boolean isIn() {
        return in;
    }

    /**
     * Сохраняет зона приемки.
     *
     * @param in зона приемки
     */
    public void setIn(boolean in) {
        this.in = in;
    }

    /**
     * Возвращает зона хранения.
     *
     * @return зона хранения
     */
    public boolean isStore() {
        return store;
    }

    /**
     * Сохраняет зона хранения.
     *
     * @param store зона хранения
     */
    public void setStore(boolean store) {
        this.store = store;
    }

    /**
     * Возвращает производство.
     *
     * @return производство
     */
    public boolean isProduction() {
        return production;
    }

    /**
     * Сохраняет производство.
     *
     * @param production признак производство
     */
    public void setProduction(boolean production) {
        this.production = production;
    }

    /**
     * Возвращает критерий выбора хранимой единицы.
     *
     * @return критерий выбора хранимой единицы
     */
    public SelectionStrategy getSelectionStrategy() {
        return selectionStrategy;
    }

    /**
     * Сохраняет критерий выбора хранимой единицы.
     *
     * @param selectionStrategy критерий выбора хранимой единицы
     */
    public void setSelectionStrategy(SelectionStrategy selectionStrategy) {
        this.selectionStrategy = selectionStrategy;
    }

    /**
     * Возвращает порядок выбора ячеек
     *
     * @return порядок выбора ячеек
     */
    public PlaceSelectionStrategy getPlaceSelectionStrategy() {
        return placeSelectionStrategy;
    }

    public void setPlaceSelectionStrategy(PlaceSelectionStrategy placeSelectionStrategy) {
        this.placeSelectionStrategy = placeSelectionStrategy;
    }

    /**
     * Возвращает список качеств.
     *
     * @return список качеств
     */
    public List<Quality> getQualities() {
        return qualities;
    }

    /**
     * Сохраняет список качеств.
     *
     * @param qualities список качеств
     */
    public void setQualities(List<Quality> qualities) {
        this.qualities = qualities;
    }

    /**
     * Возвращает тип зоны.
     *
     * @return тип зоны
     */
    public AreaType getAreaType() {
        return areaType;
    }

    /**
     * Сохраняет тип зоны.
     *
     * @param areaType тип зоны
     */
    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }


    /**
     * Возвращает время последнего изменения.
     *
     * @return время последнего изменения
     */
    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    /**
     * Сохраняет время последнего изменения.
     *
     * @param changeTime время последнего изменения
     */
    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Возвращает признак удалённости.
     *
     * @return признак удалённости
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Сохраняет признак удалённости.
     *
     * @param deleted признак удалённости
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Возвращает признак готовности к изменению.
     *
     * @return признак готовности к изменению
     */
    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    /**
     * Сохраняет признак готовности к изменению.
     *
     * @param safeToEdit признак готовности к изменению
     */
    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    /**
     * Возвращает признак безопасности удаления.
     *
     * @return признак безопасности удаления
     */
    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    /**
     * Сохраняет признак безопасности удаления.
     *
     * @param safeToDelete признак безопасности удаления
     */
    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    /**
     * Возвращает флаг "Не проверять вес".
     *
     * @return флаг "Не проверять вес".
     */
    public boolean isAllowNotCheckWeight() {
        return allowNotCheckWeight;
    }

    /**
     * Сохраняет флаг "Не проверять вес".
     *
     * @param allowNotCheckWeight флаг "Не проверять вес".
     */
    public void setAllowNotCheckWeight(boolean allowNotCheckWeight) {
        this.allowNotCheckWeight = allowNotCheckWeight;
    }

    /**
     * Возвращает флаг "Разрешить несколько товаров по одному артикулу"
     *
     * @return флаг "Разрешить несколько товаров по одному артикулу"
     */
    public boolean isAllowDifferentProductForArticle() {
        return allowDifferentProductForArticle;
    }

    /**
     * Сохраняет флаг "Разрешить несколько товаров по одному артикулу"
     *
     * @param allowDifferentProductForArticle флаг "Разрешить несколько товаров по одному артикулу"
     */
    public void setAllowDifferentProductForArticle(boolean allowDifferentProductForArticle) {
        this.allowDifferentProductForArticle = allowDifferentProductForArticle;
    }

    /**
     * Возвращает критерий проверки фасовки
     *
     * @return критерий проверки фасовки
     */
    public boolean isCheckPacking() {
        return checkPacking;
    }

    /**
     * Сохраняет критерий проверки фасовки
     *
     * @param checkPacking критерий проверки фасовки
     */
    public void setCheckPacking(boolean checkPacking) {
        this.checkPacking = checkPacking;
    }


    /**
     * Возвращает список названий совпадающих типов заказа
     *
     * @return список названий совпадающих типов заказа
     */
    public List<String> getMatchedDocOrderType() {
        return matchedDocOrderType;
    }

    /**
     * Устанавливает список названий совпадающих типов заказа
     *
     * @param matchedDocOrderType список названий совпадающих типов заказа
     */
    public void setMatchedDocOrderType(List<String> matchedDocOrderType) {
        this.matchedDocOrderType = matchedDocOrderType;
    }

    /**
     * Выяснить, является ли зона зоной тары
     * @return признак, что зона является зоной тары
     */
    public boolean isTareArea() {
        return tareArea;
    }

    /**
     * Установить/снять признак, является ли зона зоной тары
     * @param tareArea признак, что зона является зоной тары
     */
    public void setTareArea(boolean tareArea) {
        this.tareArea = tareArea;
    }

    /**
     * Возвращает параметры добавочной сборки
     * @return параметры добавочной сборки
     */
    public AddGatheringParams getAddGatheringParams() {
        return addGatheringParams;
    }

    /**
     * Устанавливает параметры добавочной сборки
     * @param addGatheringParams параметры добавочной сборки
     */
    public void setAddGatheringParams(AddGatheringParams addGatheringParams) {
        this.addGatheringParams = addGatheringParams;
    }

    /**
     * Возвращает признак добавочной сборки
     * @return признак добавочной сборки
     */
    @JsonIgnore
    public boolean isAllowAddGathering() {
        // With no parameters object this reads false. The other delegating getters below read 0 in
        // the same case.
        return addGatheringParams != null ? addGatheringParams.isAllowAddGathering() : false;
    }

    /**
     * These delegating accessors are kept out of JSON, so the values travel only once, inside
     * "add_gathering_params". This setter and the ones below do nothing while addGatheringParams
     * is null.
     */
    @JsonIgnore
    public void setAllowAddGathering(boolean allowAddGathering) {
        if (this.addGatheringParams == null) {
            return;
        }

        this.addGatheringParams.setAllowAddGathering(allowAddGathering);
    }

    /**
     * Возвращает дополнительный признак для добавочной сборки
     * @return дополнительный признак для добавочной сборки
     */
    @JsonIgnore
    public boolean isAllowAddGatheringAltPlaces() {
        return addGatheringParams != null ? addGatheringParams.isAllowAddGatheringAltPlaces() : false;
    }

    @JsonIgnore
    public void setAllowAddGatheringAltPlaces(boolean allowAddGatheringAltPlaces) {
        if (this.addGatheringParams == null) {
            return;
        }

        this.addGatheringParams.setAllowAddGatheringAltPlaces(allowAddGatheringAltPlaces);
    }

    /**
     * Возвращает наибольшее количество заданий на добавочную сборку
     * @return наибольшее количество заданий на добавочную сборку
     */
    @JsonIgnore
    public int getMaxAddGatheringCount() {
        return addGatheringParams != null ? addGatheringParams.getMaxAddGatheringCount() : 0;
    }

    @JsonIgnore
    public void setMaxAddGatheringCount(int maxAddGatheringCount) {
        if (this.addGatheringParams == null) {
            return;
        }

        this.addGatheringParams.setMaxAddGatheringCount(maxAddGatheringCount);
    }

    /**
     * Возвращает порог готовности основной сборки для добавочной сборки
     * @return порог готовности основной сборки
     */
    @JsonIgnore
    public int getMinCompletionForAddGathering() {
        return addGatheringParams != null ? addGatheringParams.getMinCompletionForAddGathering() : 0;
    }

    @JsonIgnore
    public void setMinCompletionForAddGathering(int minCompletionForAddGathering) {
        if (this.addGatheringParams == null) {
            return;
        }

        this.addGatheringParams.setMinCompletionForAddGathering(minCompletionForAddGathering);
    }

    /**
     * Возвращает коллекцию контрагентов для добавочной сборки
     */
    public List<AddGatheringCounterparty> getAddGatheringCounterparties() {
        return addGatheringCounterparties;
    }

    /**
     * Устанавливает коллекцию контрагентов для добавочной сборки
     */
    public void setAddGatheringCounterparties(List<AddGatheringCounterparty> addGatheringCounterparties) {
        this.addGatheringCounterparties = addGatheringCounterparties;
    }

    /**
     * Возвращает коллекцию торговых точек для добавочной сборки
     */
    public List<AddGatheringRetailWarehouse> getAddGatheringRetailWarehouses() {
        return addGatheringRetailWarehouses;
    }

    /**
     * Устанавливает коллекцию торговых точек для добавочной сборки
     */
    public void setAddGatheringRetailWarehouses(List<AddGatheringRetailWarehouse> addGatheringRetailWarehouses) {
        this.addGatheringRetailWarehouses = addGatheringRetailWarehouses;
    }

    /**
     * Наименование филиала склада-владельца
     *
     * @return наименование филиала склада-владельца
     */
    public String getAffiliateName() {
        // Needs wh and its affiliate to be non-null. The field is overwritten from the warehouse
        // on every call.
        affiliateName = getWh().getAffiliate().getName();
        return affiliateName;
    }

    @Override
    public String toString() {
        // For example, code "A1" and name "Main" give "A1 Main". With a null code the result
        // starts with the space, as in " Main", and with both null it is empty.
        StringBuilder sb = new StringBuilder("");
        if (code != null) {
            sb.append(code);
        }
        if (name != null) {
            sb.append(" ").append(name);
        }
        return sb.toString();
    }

    /**
     * Like toString, but the name is shortened. For example, code "A1" and name "Зона приемки
     * (ворота 3)" give "A1 приемки".
     */
    public String toShortString() {
        StringBuilder sb = new StringBuilder("");
        if (code != null) {
            sb.append(code);
        }
        if (name != null) {
            String s = new String(name);
            // Removal is case-sensitive and hits every occurrence, also inside longer words, so
            // "Areas" loses its "Area" and becomes "s".
            s = s.replace("Зона", "");
            s = s.replace("зона", "");
            s = s.replace("Area", "");
            s = s.replace("area", "");
            // Only the first "(" and the first ")" are used, and the text between them is cut
            // together with both brackets. A name lacking either bracket keeps its brackets.
            int p1 = s.indexOf("(");
            int p2 = s.indexOf(")");
            if (p1 >= 0 && p2 >= 0) {
                s = s.substring(0, p1) + s.substring(p2 + 1);
            }
            // Trimming drops the spaces left at the ends where words were cut out.
            sb.append(" ").append(s.trim());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null) return false;

        // getClass().toString() gives "class " plus the full name, so the exact-class check is
        // skipped whenever either side's class name ends in "ClientStorageArea". The cast below
        // still needs o to be a StorageArea.
        if (!(this.getClass().toString().endsWith("ClientStorageArea") || o.getClass().toString().endsWith("ClientStorageArea"))) {
            if (getClass() != o.getClass()) return false;
        }

        StorageArea that = (StorageArea) o;
        // For code, code1c and name, null and "" count as the same value. production, qualities,
        // changeTime, safeToEdit, safeToDelete, selected and matchedDocOrderType are not compared.
        boolean res = Objects.equals(id, that.id)
                &&
                (
                        (code == null || code.equals("")) && (that.code == null || that.code.equals(""))
                                ||
                                (code != null && code.equals(that.code))
                )
                &&
                (
                        (code1c == null || code1c.equals("")) && (that.code1c == null || that.code1c.equals(""))
                                ||
                                (code1c != null && code1c.equals(that.code1c))
                )
                &&
                (
                        (name == null || name.equals("")) && (that.name == null || that.name.equals(""))
                                ||
                                (name != null && name.equals(that.name))
                )
                && Objects.equals(wh, that.wh)
                && Objects.equals(out, that.out)
                && Objects.equals(in, that.in)
                && Objects.equals(store, that.store)
                && Objects.equals(areaType, that.areaType)
                && Objects.equals(allowNotCheckWeight, that.allowNotCheckWeight)
                && Objects.equals(allowDifferentProductForArticle, that.allowDifferentProductForArticle)
                && checkPacking == that.checkPacking
                && selectionStrategy == that.selectionStrategy
                && placeSelectionStrategy == that.placeSelectionStrategy
                && Objects.equals(addGatheringParams, that.addGatheringParams)
                && Objects.equals(tareArea, that.tareArea)
                && Objects.equals(deleted, that.deleted);

        if (!res)
            return res;

        if (this.addGatheringCounterparties != null) {
            if (that.addGatheringCounterparties != null) {
                if (this.addGatheringCounterparties.size() != that.addGatheringCounterparties.size())
                    return false;
            } else {
                // An empty list here matches a null list on the other side, since the loops below
                // then run zero times.
                if (this.addGatheringCounterparties.size() > 0)
                    return false;
            }

            // Each element is paired with one not yet paired equal element on the other side and adds
            // one to matchesCount, so with equal sizes the order is ignored. For example, [A, B]
            // against [B, A] gives 2 matches, which is the list size, and passes.
            int matchesCount = 0;
            List<AddGatheringCounterparty> unmatched = that.addGatheringCounterparties != null
                    ? new ArrayList<>(that.addGatheringCounterparties) : new ArrayList<>();
            for (int i = 0; i < this.addGatheringCounterparties.size(); i++) {
                if (unmatched.remove(this.addGatheringCounterparties.get(i))) {
                    matchesCount++;
                }
            }

            if (matchesCount != this.addGatheringCounterparties.size()) {
                return false;
            }
        } else {
            // A null list here matches a null or empty list on the other side.
            if (that.addGatheringCounterparties != null && that.addGatheringCounterparties.size() > 0) {
                return false;
            }
        }

        // The retail warehouse lists follow the same rules as the counterparty lists above: size
        // first, then pairwise matches.
        if (this.addGatheringRetailWarehouses != null) {
            if (that.addGatheringRetailWarehouses != null) {
                if (this.addGatheringRetailWarehouses.size() != that.addGatheringRetailWarehouses.size())
                    return false;
            } else {
                if (this.addGatheringRetailWarehouses.size() > 0)
                    return false;
            }

            int matchesCount = 0;
            List<AddGatheringRetailWarehouse> unmatched = that.addGatheringRetailWarehouses != null
                    ? new ArrayList<>(that.addGatheringRetailWarehouses) : new ArrayList<>();
            for (int i = 0; i < this.addGatheringRetailWarehouses.size(); i++) {
                if (unmatched.remove(this.addGatheringRetailWarehouses.get(i))) {
                    matchesCount++;
                }
            }

            if (matchesCount != this.addGatheringRetailWarehouses.size()) {
                return false;
            }
        } else {
            if (that.addGatheringRetailWarehouses != null && that.addGatheringRetailWarehouses.size() > 0) {
                return false;
            }
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Hashes the same set of fields that equals compares, leaving out production, qualities,
        // changeTime, the edit and delete flags, selected and matchedDocOrderType. Keep both
        // methods in step when adding a field.
        return Objects.hash(
                id,
                code == null ? "" : code,
                code1c == null ? "" : code1c,
                name == null ? "" : name,
                wh,
                out,
                in,
                store,
                selectionStrategy,
                placeSelectionStrategy,
                areaType,
                allowNotCheckWeight,
                allowDifferentProductForArticle,
                checkPacking,
                tareArea,
                addGatheringParams,
                ListEqualsUtils.unorderedHash(addGatheringCounterparties),
                ListEqualsUtils.unorderedHash(addGatheringRetailWarehouses),
                deleted);
    }

    /**
     * Возвращает признак выбранной (отмеченной) зоны.
     *
     * @return признак выбранной (отмеченной) зоны
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Устанавливает признак выбранной (отмеченной) зоны.
     *
     * @param selected признак выбранной (отмеченной) зоны
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
