/*
 * Checks how an Employee read from server JSON answers permission questions and how two employees
 * compare. Every employee is built by the employee helper, which reads a JSON body with Jackson,
 * so the tests go through the same mapping that a server reply takes.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.EmployeePermissions.Permission;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmployeePermissionsTest {

    /**
     * The permissions text is put raw between the array brackets: "" gives an empty list, and
     * several entries must already be joined with commas by the caller.
     */
    private static Employee employee(boolean admin, String permissions) throws Exception {
        return new ObjectMapper().readValue("{\"user\":{\"login\":\"u\",\"admin\":" + admin + "},"
                + "\"permissions\":[" + permissions + "]}", Employee.class);
    }

    @Test
    void havePermissionAnswersFromTheServersPermissionList() throws Exception {
        // Product grants read and delete, series grants write and select, so each right is on in
        // one entry and off in the other; a right read from the wrong JSON field fails at least
        // one assertion below.
        Employee emp = employee(false,
                "{\"metadata_name\":\"product\",\"read\":true,\"write\":false,\"delete\":true,\"select\":false},"
                        + "{\"metadata_name\":\"series\",\"read\":false,\"write\":true,\"delete\":false,\"select\":true}");
        assertTrue(emp.havePermission("product", Permission.READ));
        assertFalse(emp.havePermission("product", Permission.WRITE));
        assertTrue(emp.havePermission("product", Permission.DELETE));
        assertFalse(emp.havePermission("product", Permission.SELECT));
        assertTrue(emp.havePermission("series", Permission.WRITE));
        assertTrue(emp.havePermission("series", Permission.SELECT));
        // An object with no entry is denied; an administrator needs no entry at all.
        assertFalse(emp.havePermission("packing", Permission.READ));
        assertTrue(employee(true, "").havePermission("packing", Permission.DELETE));
    }

    @Test
    void employeesDifferingOnlyInEmptyEntriesAreEqual() throws Exception {
        String product = "{\"metadata_name\":\"product\",\"read\":true}";
        Employee a = employee(false, product);
        // The series entry here names an object but sets no right, and the test expects it to
        // leave equality unchanged.
        Employee b = employee(false, product + ",{\"metadata_name\":\"series\"}");
        assertEquals(a, b);
        // A right that differs makes the employees differ.
        assertNotEquals(a, employee(false, "{\"metadata_name\":\"product\",\"read\":true,\"write\":true}"));
        // An entry listed twice does not stand in for another right.
        assertNotEquals(employee(false, product + "," + product),
                employee(false, product + ",{\"metadata_name\":\"series\",\"read\":true}"));
    }
}
