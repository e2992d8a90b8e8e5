package com.ralderia.wms.wmsclient.config;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.wmsclient.net.UpdateClientEndpoint;

/**
 * The logged-in session: the user and employee set by the login, and the update socket endpoint
 * set once the main window is shown.
 */
public class Session {

    private static final Session instance = new Session();

    private User user;

    private Employee employee;

    private UpdateClientEndpoint updateClientEndpoint;

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public UpdateClientEndpoint getUpdateClientEndpoint() {
        return updateClientEndpoint;
    }

    public void setUpdateClientEndpoint(UpdateClientEndpoint updateClientEndpoint) {
        this.updateClientEndpoint = updateClientEndpoint;
    }
}
