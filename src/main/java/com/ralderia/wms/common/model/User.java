/*
 * Holds one login account as JSON: id, login, password, the admin, api and blocked flags, and the
 * id of the linked employee. Jackson fills it through the no-argument constructor. The copy
 * constructor duplicates all seven fields, and equals and hashCode use all seven, the password
 * included.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Login account of an employee. The password travels in pw only when it is set or changed.
 */
public class User {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("login")
    private String login;

    /**
     * Only written, never read back here: it has no getter and reaches JSON through its
     * annotation.
     */
    @JsonProperty("pw")
    private String pw;

    @JsonProperty("admin")
    boolean admin;

    @JsonProperty("api")
    private boolean api;

    @JsonProperty("blocked")
    private boolean blocked;

    /**
     * Has no setter, so only Jackson or the copy constructor fills it.
     */
    @JsonProperty("employee_id")
    private UUID employeeId;

    public User() {
    }

    public User(User src) {
        this.id = src.id;
        this.login = src.login;
        // The password is carried over, so a copy of an account that has pw set also has it set.
        this.pw = src.pw;
        this.admin = src.admin;
        this.api = src.api;
        this.blocked = src.blocked;
        this.employeeId = src.employeeId;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public UUID getEmployeeId() {
        return employeeId;
    }

    @Override
    public String toString() {
        // Shows the login, or null when it is unset.
        return this.login;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User that = (User) o;
        // Because pw takes part, setting a password on an edited copy makes it unequal to the
        // account it came from.
        return Objects.equals(id, that.id) &&
                Objects.equals(login, that.login) &&
                Objects.equals(pw, that.pw) &&
                admin == that.admin &&
                api == that.api &&
                blocked == that.blocked &&
                Objects.equals(employeeId, that.employeeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, login, pw, admin, api, blocked, employeeId);
    }
}
