package com.ralderia.wms.wmsclient.scene.widgets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the rows of a table to an .xlsx file: one header row with the column titles, then one
 * row per item with what each column shows for it, check boxes as TRUE or FALSE. Only the visible
 * titled columns are written; the selection and button columns of a ModelTable have no title and
 * are left out.
 */
public class ExcelExporter {

    public static void exportToExcel(File file, ModelTable<?> table) {
        write(file, table);
    }

    /**
     * The unlocking addresses list is written like any other list.
     */
    public static void exportUnlockingAddressesToExcel(File file, ModelTable<?> table) {
        write(file, table);
    }

    public static void exportEmployeeToExcel(PermissionsTable table, File file) {
        write(file, table);
    }

    private static <T> void write(File file, TableView<T> table) {
        List<AutoWidthTableColumn<T, ?>> columns = new ArrayList<>();
        for (TableColumn<T, ?> column : table.getColumns()) {
            if (column.isVisible() && column instanceof AutoWidthTableColumn
                    && ((AutoWidthTableColumn<T, ?>) column).getLabel() != null) {
                columns.add((AutoWidthTableColumn<T, ?>) column);
            }
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c).getLabel().getText());
            }
            for (int r = 0; r < table.getItems().size(); r++) {
                Row row = sheet.createRow(r + 1);
                T item = table.getItems().get(r);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = columns.get(c).getCellData(item);
                    if (value instanceof CheckBox) {
                        row.createCell(c).setCellValue(((CheckBox) value).isSelected());
                    } else {
                        row.createCell(c).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            workbook.write(os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
