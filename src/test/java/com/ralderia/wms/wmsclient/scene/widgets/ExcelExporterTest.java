/*
 * Checks that ExcelExporter writes a table's visible columns only, header row first, into an xlsx
 * file that is then read back with Apache POI. Setup registers a JavaFX stage, loads the settings
 * and puts into the session an employee with read and delete rights on the quality metadata name,
 * which the table below is built for. The test builds a three-column quality table with one hidden
 * column, exports a single row and compares the sheet cell by cell.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

class ExcelExporterTest {

    @BeforeAll
    static void startClient() throws Exception {
        FxToolkit.registerPrimaryStage();
        Settings.getInstance(null);
        // The permission's metadata name matches the name in the table's metadata below, so the
        // employee holds rights on that table.
        EmployeePermissions deleteQuality = new EmployeePermissions();
        deleteQuality.setMetadataName("quality");
        deleteQuality.setRead(true);
        deleteQuality.setDelete(true);
        Employee employee = new Employee();
        employee.setUser(new User());
        employee.setPermissions(List.of(deleteQuality));
        Session.getInstance().setEmployee(employee);
    }

    @Test
    void listIsWrittenWithItsShownColumnsOnly(@TempDir Path dir) throws Exception {
        // Fields come in the order code, comment, name, with comment not visible, so the header is
        // expected to skip it and keep the other two in order.
        ModelMetaData metaData = new ObjectMapper().readValue("{\"name\": \"quality\", \"fields\": ["
                + "{\"object_field\": \"code\", \"display_name\": \"Code\", \"type\": \"java.lang.String\", \"visible\": true},"
                + "{\"object_field\": \"comment\", \"display_name\": \"Comment\", \"type\": \"java.lang.String\", \"visible\": false},"
                + "{\"object_field\": \"name\", \"display_name\": \"Name\", \"type\": \"java.lang.String\", \"visible\": true}]}",
                ModelMetaData.class);
        ModelTable<Quality> table = new ModelTable<>();
        table.init(metaData, null);
        Quality quality = new Quality();
        quality.setCode("Q1");
        // The hidden column gets a value, so its absence from the file shows the column was
        // dropped and not merely left blank.
        quality.setComment("hidden");
        table.getItems().add(quality);
        File file = dir.resolve("qualities.xlsx").toFile();

        ExcelExporter.exportToExcel(file, table);

        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 holds the display names and row 1 the item's values, with the unset name
            // written as an empty text cell; a third row must not exist.
            assertEquals(List.of("Code", "Name"), texts(sheet.getRow(0)));
            assertEquals(List.of("Q1", ""), texts(sheet.getRow(1)));
            assertNull(sheet.getRow(2));
        }
    }

    /**
     * Collects each cell's string value; iterating a POI row visits only cells that exist, and
     * getStringCellValue throws on a numeric cell.
     */
    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }
}
