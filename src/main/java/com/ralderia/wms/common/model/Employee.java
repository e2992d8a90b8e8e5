/*
 * Holds an employee record exchanged as JSON, with name parts, email, positions, affiliates,
 * warehouses, storage areas, per-metadata permission entries, a linked user account and two action
 * flags. The copy constructor delegates to copyFrom, which copies each nested list element and the
 * user through that element's own copy constructor. equals compares the four collections as
 * unordered multisets in which a null list matches an empty one, then hands the permission lists
 * to permissionsEquals, which skips entries whose isEmpty() is true. havePermission answers access
 * checks from the first permission entry whose metadata name matches, and an admin user passes
 * every check. getFullName and getShortName build display names and are kept out of JSON.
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

public class Employee {    
    /*-Constants-----------------------------------------------------------------------------------------------------*/

    public static final String METADATA_NAME = "employee";
    public static final int CODE_MAX_LENGTH = 40;

    /*-Properties------------------------------------------------------------------------------------------------------*/
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("code")
    private String code;
    /**
     * Renaming a field does not change its JSON key, which comes from the annotation: fname, lname
     * and mname travel as first_name, last_name and middle_name.
     */
    @JsonProperty("first_name")
    private String fname;
    @JsonProperty("last_name")
    private String lname;
    @JsonProperty("middle_name")
    private String mname;
    @JsonProperty("email")
    private String email;
    @JsonProperty("positions")
    private List<Position> positionList;
    @JsonProperty("affiliates")
    private List<Affiliate> affiliates;
    @JsonProperty("warehouses")
    private List<Warehouse> warehouses;
    @JsonProperty("areas")
    private List<StorageArea> areas;
    @JsonProperty("permissions")
    private List<EmployeePermissions> permissions;
    @JsonProperty("user")
    private User user;
    /**
     * Both flags are copied and compared by equals but do not enter hashCode.
     */
    @JsonProperty("allow_cancel_assignment")
    private boolean allowCancelAssignment;
    @JsonProperty("allow_edit_weight_barcodes")
    private boolean allowEditWeightBarcodes;

    /**
     * Starts true for a new object; equals and hashCode ignore it, as they do changeTime.
     */
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete = true;

    /**
     * Converted by the LocalDateTimeSerializer and LocalDateTimeDeserializer classes of this
     * package rather than Jackson's default date handling.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    /*-Construction----------------------------------------------------------------------------------------------------*/
    public Employee() {
        // Only these three lists are created; positionList and permissions stay null until set or
        // copied.
        affiliates = new ArrayList<>();
        warehouses = new ArrayList<>();
        areas = new ArrayList<>();
    }

    /**
     * Копирование значений объекта
     *
     * @param e объект-источник данных
     */
    public Employee(Employee e) {
        // The no-argument constructor does not run here, so a null source leaves every list null
        // and safeToDelete at its initial true.
        this.copyFrom(e);
    }

    /**
     * Overwrites this object's fields from e, giving each list a new ArrayList of elements built
     * by the element's copy constructor, so the two objects share neither list instances nor
     * element objects. A null e leaves this object unchanged.
     */
    public void copyFrom(Employee e) {
        if (e == null) {
            return;
        }

        // Rebuilding the UUID from its text yields an equal, separate UUID; a null id is copied as
        // null.
        this.id = e.id != null ? UUID.fromString(e.id.toString()) : null;
        this.code = e.code;
        this.fname = e.fname;
        this.lname = e.lname;
        this.mname = e.mname;
        this.email = e.email;

        // Должности
        if (e.positionList == null) {
            // A null list stays null rather than becoming empty. equals treats the two forms
            // alike for this list.
            this.positionList = null;
        } else {
            // The indexed loop keeps the source order, so the copy matches the source element by
            // element.
            this.positionList = new ArrayList<>();
            for (int i=0; i < e.positionList.size(); i++) {
                Position pos = new Position(e.positionList.get(i));
                this.positionList.add(pos);
            }
        }

        // Подразделения
        if (e.affiliates == null) {
            // Same null-or-copy rule as for positions.
            this.affiliates = null;
        } else {
            this.affiliates = new ArrayList<>();
            for (int i=0; i < e.affiliates.size(); i++) {
                Affiliate a = new Affiliate(e.affiliates.get(i));
                this.affiliates.add(a);
            }
        }

        // Склады
        if (e.warehouses == null) {
            this.warehouses = null;
        } else {
            this.warehouses = new ArrayList<>();
            for (int i=0; i < e.warehouses.size(); i++) {
                Warehouse wh = new Warehouse(e.warehouses.get(i));
                this.warehouses.add(wh);
            }
        }

        // Складские участки
        if (e.areas == null) {
            this.areas = null;
        } else {
            this.areas = new ArrayList<>();
            for (int i=0; i < e.areas.size(); i++) {
                StorageArea sa = new StorageArea(e.areas.get(i));
                this.areas.add(sa);
            }
        }

        // Учетная запись
        if (e.user != null) {
            // The user is rebuilt through its copy constructor so the copy does not hold the
            // source's User object.
            this.user = new User(e.user);
        }

        this.allowCancelAssignment = e.allowCancelAssignment;
        this.allowEditWeightBarcodes = e.allowEditWeightBarcodes;

        // Привилегии
        if (e.permissions == null) {
            this.permissions = null;
        } else {
            this.permissions = new ArrayList<>();
            for (int i=0; i < e.permissions.size(); i++) {
                // Permission entries are copied the same way and keep their order, though
                // permissionsEquals does not depend on order.
                this.permissions.add(new EmployeePermissions(e.permissions.get(i)));
            }
        }
    }

    /*-Getters/Setters---------------------------------------------------------------------------------------------------*/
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

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<Position> getPositionList() {
        return positionList;
    }

    public void setPositionList(List<Position> positionList) {
        this.positionList = positionList;
    }

    public List<EmployeePermissions> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<EmployeePermissions> permissions) {
        this.permissions = permissions;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<Affiliate> getAffiliates() {
        return affiliates;
    }

    public void setAffiliates(List<Affiliate> affiliates) {
        this.affiliates = affiliates;
    }

    public List<Warehouse> getWarehouses() {
        return warehouses;
    }

    public void setWarehouses(List<Warehouse> warehouses) {
        this.warehouses = warehouses;
    }

    public List<StorageArea> getAreas() {
        return areas;
    }

    public void setAreas(List<StorageArea> areas) {
        this.areas = areas;
    }

    /**
     * JsonIgnore keeps this derived value out of the JSON, where Jackson would otherwise write it
     * as a property found through the public getter.
     */
    @JsonIgnore
    public String getFullName() {
        // Null or empty parts become a single space and the order is last, first, middle: last
        // Smith, first John and no middle name give "Smith John  " with two trailing spaces, and
        // all three missing give five spaces.
        String lfname = fname != null && !"".equals(fname) ? fname : " ";
        String llname = lname != null && !"".equals(lname) ? lname : " ";
        String lmname = mname != null && !"".equals(mname) ? mname : " ";
        return String.format("%s %s %s", llname, lfname, lmname);
    }

    @JsonIgnore
    public String getShortName() {
        // Unlike getFullName, missing parts become empty strings, and the first and middle names
        // shrink to their first char plus a dot.
        String llname = lname != null && !"".equals(lname) ? lname : "";
        String lfname = fname != null && !"".equals(fname) ? fname.substring(0, 1) +"." : "";
        String lmname = mname != null && !"".equals(mname) ? mname.substring(0, 1) +"." : "";

        StringBuilder sb = new StringBuilder(llname);
        // A space separates the last name from the initials only when both exist: Smith, John,
        // Paul gives "Smith J.P.", Smith alone gives "Smith" and John alone gives "J.".
        if (sb.length() > 0) {
            if (!(lfname.equals("") && lmname.equals(""))) {
                sb.append(" ");
            }
        }
        sb.append(lfname);
        sb.append(lmname);

        return sb.toString();
    }

    public boolean isAllowCancelAssignment() {
        return allowCancelAssignment;
    }

    public void setAllowCancelAssignment(boolean allowCancelAssignment) {
        this.allowCancelAssignment = allowCancelAssignment;
    }

    public boolean isAllowEditWeightBarcodes() {
        return allowEditWeightBarcodes;
    }

    public void setAllowEditWeightBarcodes(boolean allowEditWeightBarcodes) {
        this.allowEditWeightBarcodes = allowEditWeightBarcodes;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    /*-Public-methods------------------------------------------------------------------------------------------------------------*/
    /**
     * Проверка на наличие привилегии
     *
     * @param metadataName объект метаданных
     * @param permission привилегия
     * @return признак наличия
     */
    public boolean havePermission(String metadataName, EmployeePermissions.Permission permission) {
        // Requires user to be set, and permissions as well when the user is not an admin; a null
        // one throws NullPointerException.
        if (user.admin) {
            return true;
        }

        // Scans in list order and returns on the first entry whose metadata name matches, so a
        // later entry for the same name is never read; with no match the answer is false.
        for (int i=0; i < permissions.size(); i++) {
            EmployeePermissions ep = permissions.get(i);
            if (ep.getMetadataName().equals(metadataName)) {
                // Picks the flag for the requested action: with one entry for employee that allows
                // only read, ("employee", WRITE) returns false from isWrite, while ("warehouse",
                // READ) finds no entry and ends with false.
                switch (permission) {
                    case READ:
                        return ep.isRead();
                    case WRITE:
                        return ep.isWrite();
                    case DELETE:
                        return ep.isDelete();
                    case SELECT:
                        return ep.isSelect();
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // The display form is the full name, including the space padding for missing parts.
        return this.getFullName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain Employee, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Employee employee = (Employee) o;
        // Scalar fields are compared first with null-safe Objects.equals; safeToDelete and
        // changeTime take no part.
        if (!Objects.equals(id, employee.id)) return false;

        if (!Objects.equals(code, employee.code)) return false;

        if (!Objects.equals(fname, employee.fname)) return false;
        if (!Objects.equals(lname, employee.lname)) return false;
        if (!Objects.equals(mname, employee.mname)) return false;
        if (!Objects.equals(email, employee.email)) return false;

        // Проверяем список должностей
        if (this.positionList != null) {
            if (employee.positionList != null) {
                // Unequal sizes fail here before the costlier item-by-item pairing in sameItems.
                if (this.positionList.size() != employee.positionList.size()) {
                    return false;
                } else {
                    // Each item must pair with a distinct equal item of the other list, whatever
                    // the order.
                    if (!sameItems(this.positionList, employee.positionList)) {
                        return false;
                    }
                }
            } else if (this.positionList.size() != 0) {
                // This list exists but the other is null, so they match only when this one is
                // empty.
                return false;
            }
        } else {
            if (employee.positionList != null && employee.positionList.size() != 0) {
                return false;
            }
        }

        // Проверяем список подразделений
        if (this.affiliates != null) {
            // Same scheme as positions, and likewise for warehouses and areas below: null matches
            // empty, otherwise equal sizes and the same items in any order.
            if (employee.affiliates != null) {
                if (this.affiliates.size() != employee.affiliates.size()) {
                    return false;
                } else {
                    if (!sameItems(this.affiliates, employee.affiliates)) {
                        return false;
                    }
                }
            } else if (this.affiliates.size() != 0) {
                return false;
            }
        } else {
            if (employee.affiliates != null && employee.affiliates.size() > 0) {
                return false;
            }
        }

        // Проверяем список складов
        if (this.warehouses != null) {
            if (employee.warehouses != null) {
                if (this.warehouses.size() != employee.warehouses.size()) {
                    return false;
                } else {
                    if (!sameItems(this.warehouses, employee.warehouses)) {
                        return false;
                    }
                }
            } else if (this.warehouses.size() != 0) {
                return false;
            }
        } else {
            if (employee.warehouses != null && employee.warehouses.size() > 0) {
                return false;
            }
        }

        // Проверяем список складских участков
        if (this.areas != null) {
            if (employee.areas != null) {
                if (this.areas.size() != employee.areas.size()) {
                    return false;
                } else {
                    if (!sameItems(this.areas, employee.areas)) {
                        return false;
                    }
                }
            } else if (this.areas.size() != 0) {
                return false;
            }
        } else {
            if (employee.areas != null && employee.areas.size() > 0) {
                return false;
            }
        }

        // Проверяем учетную запись
        if (user != null) {
            // Users are compared with User.equals once both are set; one null and one set never
            // match.
            if (employee.user == null) {
                return false;
            } else if (!user.equals(employee.user)) {
                return false;
            }
        } else {
            if (employee.user != null) {
                return false;
            }
        }

        if (this.allowCancelAssignment != employee.allowCancelAssignment) {
            return false;
        }
        if (this.allowEditWeightBarcodes != employee.allowEditWeightBarcodes) {
            return false;
        }

        // Permissions decide the result only after every other compared field has matched.
        return this.permissionsEquals(employee);
    }

    /**
     * Внутренний метод сравнения списков привелегий сотрудника
     *
     * @param employee сотрудник для сравнения
     * @return признак идентичности
     */
    protected boolean permissionsEquals(Employee employee) {
        //проверим список привилегий
        if (employee.permissions == null && this.permissions == null) {
            return true;
        }
        // Reached only when at least one list is non-null, so when this list is null the other is
        // not and its size() cannot hit null; the same holds for the check below.
        if (this.permissions == null && employee.permissions.size() == 0) {
            return true;
        }
        if (employee.permissions == null && this.permissions.size() == 0) {
            return true;
        }

        // Entries whose isEmpty() is true are left out of the count, so they take no part in the
        // comparison on either side.
        int thatNonEmptyCount = 0;
        if (employee.permissions != null) {
            for (int j = 0; j < employee.permissions.size(); j++) {
                if (!employee.permissions.get(j).isEmpty()) {
                    thatNonEmptyCount++;
                }
            }
        }

        if (this.permissions == null) {
            // A null list here faces a non-empty other list, and still equals it when every entry
            // there is empty.
            return thatNonEmptyCount == 0;
        }

        int thisNonEmptyCount = 0;
        // Сравниваем списки на полное соответствие
        int matchesCount = 0;
        // Working copy of the other list; each matched entry is removed so it cannot pair with a
        // second, duplicate entry of this list.
        List<EmployeePermissions> unmatched = employee.permissions != null
                ? new ArrayList<>(employee.permissions) : new ArrayList<>();

        // Each non-empty entry of this list is counted and paired with the first unmatched entry
        // that has the same metadata name and is equal to it by EmployeePermissions.equals.
        for (int i=0; i < this.permissions.size(); i++) {
            EmployeePermissions thisEp = this.permissions.get(i);
            if (!thisEp.isEmpty()) {
                thisNonEmptyCount++;

                if (employee.permissions != null) {
                    for (int j = 0; j < unmatched.size(); j++) {
                        EmployeePermissions thatEp = unmatched.get(j);
                        if (thisEp.getMetadataName().equals(thatEp.getMetadataName())) {
                            if (thatEp.equals(thisEp)) {
                                matchesCount++;
                                // Removing at j and breaking at once keeps the loop index from
                                // running past the shortened list.
                                unmatched.remove(j);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Equal counts plus a match for every non-empty entry of this list mean the non-empty
        // entries pair one to one. With this [A, empty] and other [A'] equal to A, counts are 1
        // and 1 with 1 match, so true; with this [A, A] and other [A', B], only one match is
        // found, so false.
        if (thisNonEmptyCount != thatNonEmptyCount || thisNonEmptyCount != matchesCount) {
            return false;
        }

        return true;
    }

    /**
     * True when b is a rearrangement of a: each item of a removes one equal item from a copy of b,
     * and nothing may remain. For a = [x, x, y] and b = [x, y, y], the second x finds nothing left
     * to remove, so the result is false. Time grows with the product of the two sizes.
     */
    private static boolean sameItems(List<?> a, List<?> b) {
        List<Object> rest = new ArrayList<>(b);
        for (Object item : a) {
            if (!rest.remove(item)) {
                return false;
            }
        }
        return rest.isEmpty();
    }

    @Override
    public int hashCode() {
        // Starts from the id hash and folds in each further value with the multiplier 31, null
        // counting as 0. Only id, code, the name parts, email, positions and user take part, and
        // equals compares all of them.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (fname != null ? fname.hashCode() : 0);
        result = 31 * result + (lname != null ? lname.hashCode() : 0);
        result = 31 * result + (mname != null ? mname.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        // Positions are hashed through ListEqualsUtils.unorderedHash rather than List.hashCode,
        // whose result depends on element order, which equals ignores.
        result = 31 * result + ListEqualsUtils.unorderedHash(positionList);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }
}
