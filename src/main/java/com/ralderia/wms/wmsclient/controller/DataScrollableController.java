package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ScrollBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a window of server rows: startRow is its offset and rowsCount its size, growing page by
 * page up to three pages.
 */
public class DataScrollableController<T> {

    private final Logger logger = LoggerFactory.getLogger(DataScrollableController.class);

    protected int ROWS_PER_PAGE = 100;
    protected double oldScrollBarValue = 0.0;
    protected int loadedRows = 0;
    protected int totalRows = 0;
    protected int startRow = 0;
    protected int rowsCount = ROWS_PER_PAGE;
    protected int oldStartRow = 0;
    protected int oldRowsCount = ROWS_PER_PAGE;
    protected boolean blockScrolling = false;
    protected int lastScrollIndex = 0;

    private ModelTable<T> table; // table widget linked to controller
    private ScrollBar scrollBarWithListener;

    public ModelTable<T> getTable() {
        return table;
    }

    public void setTable(ModelTable<T> table) {
        this.table = table;
    }

    protected void getList(List<String> order, int start, int count) {
        // must be overriden in child classes
    }

    /**
     * Shifts the loaded rows window and reloads it when the scrollbar nears the top or bottom
     */
    protected void handleScroll() {
        ScrollBar sb = table.getScrollBar();
        if (sb == null) {
            return;
        }

        // While a request is in flight the scrollbar is snapped back, so the user cannot run past
        // the loaded rows; setScrollBarValue clears the block.
        if (blockScrolling) {
            logger.debug("blockScrolling...return");
            sb.setValue(oldScrollBarValue);
            return;
        }

        boolean needUpdate = false;
        // Changes under 0.001 count as no movement.
        if (Math.abs(oldScrollBarValue - sb.getValue()) < 0.001) {
            return;
        } else {
            oldScrollBarValue = sb.getValue();
        }

        // Everything is loaded, so there is nothing to page. One row of scrollbar is 1/loadedRows,
        // for example 1/300, about 0.0033, so paging starts within one row of either end.
        if (loadedRows == totalRows) {
            return;
        }

        // scrollbar fraction taken by one loaded row
        double rowValue = (1.0 / loadedRows);

        // идем вверх
        if (sb.getValue() < rowValue && startRow >= ROWS_PER_PAGE) {
            // up-scroll action
            startRow -= ROWS_PER_PAGE;
            // Going up, the window widens to three pages only when that many rows exist past the
            // new start.
            if (rowsCount < ROWS_PER_PAGE * 3 && totalRows > startRow + ROWS_PER_PAGE * 3) {
                rowsCount = ROWS_PER_PAGE * 3;
            }
            needUpdate = true;
        }

        //идем вниз
        if (sb.getValue() > 1 - rowValue) {
            // The window already ends at the last row.
            if (startRow + loadedRows == totalRows) {
                return;
            }
            // down-scroll action
            if (rowsCount < ROWS_PER_PAGE * 3) {
                // Grow by a page until three pages are loaded, then slide the window forward one
                // page.
                rowsCount += ROWS_PER_PAGE;
                needUpdate = true;
            } else if (totalRows > startRow + ROWS_PER_PAGE * 3) {
                startRow += ROWS_PER_PAGE;
                needUpdate = true;
            }

            // не запрашиваем строк больше, чем есть всего
            if (needUpdate && startRow + rowsCount > totalRows) {
                // Example: startRow 200, rowsCount 300, totalRows 450 gives rowsCount 250.
                rowsCount -= ((startRow + rowsCount) - totalRows);
            }
        }

        if (needUpdate) {
            // Stays blocked until the reply reaches setScrollBarValue.
            blockScrolling = true;
            getList(table.getSort(), startRow, rowsCount);
        }
    }

    /**
     *  set current position to just loaded view
     */
    protected void setScrollBarValue(ScrollBar sb) {
        // Unchanged window: return to the row that was first visible before the reload.
        if (oldStartRow == startRow && oldRowsCount == rowsCount) {
            // устанавливаем позицию на последнюю точку
            table.scrollTo(lastScrollIndex);
            blockScrolling = false;
            return;
        }
        int index = 0;
        int fi = table.getFirstVisibleIndex();
        int li = table.getLastVisibleIndex();
        int rowsVisible = li - fi + 1;

        if (oldRowsCount != rowsCount) {
            if (oldRowsCount < rowsCount) {
                // устанавливаем позицию на последнюю строку начальной величины
                if (startRow == 0 && oldStartRow == startRow) {
                    // Keeps the former last row near the bottom: growing from 100 to 200 rows with
                    // 20 visible scrolls to 80.
                    index = oldRowsCount - rowsVisible;
                } else {
                    index = ROWS_PER_PAGE;
                }
            } else {
                // устанавливаем позицию на последнюю строку последней величины
                index = 2 * ROWS_PER_PAGE - rowsVisible;
            }
            table.scrollTo(index);
        } else {
            // считаем, что был скроллинг, метка на скроллбаре чуть выше нижнего лимита
            if (oldStartRow < startRow) {
                // скроллинг вниз
                // устанавливаем позицию на последнюю строку последней величины
                index = 2 * ROWS_PER_PAGE - rowsVisible;
            } else {
                // скроллинг вверх
                // устанавливаем позицию на последнюю строку первой величины
                index = ROWS_PER_PAGE;
            }
            table.scrollTo(index);
        }
        // Remembered for comparison on the next load.
        oldStartRow = startRow;
        oldRowsCount = rowsCount;

        blockScrolling = false;
    }

    protected void addScrollBarListener() {
        ScrollBar sb = table.getScrollBar();
        if (sb != null) {
            // add scrollbar listener, once per scrollbar
            if (sb != scrollBarWithListener) {
                scrollBarWithListener = sb;
                sb.valueProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        handleScroll();
                    }
                });
            }
            setScrollBarValue(sb);
        }
    }
}
