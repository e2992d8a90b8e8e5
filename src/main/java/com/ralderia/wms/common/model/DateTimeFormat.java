package com.ralderia.wms.common.model;

import java.time.format.DateTimeFormatter;

public class DateTimeFormat {
    /**
     * Day first, 24-hour clock, no seconds. DateTimeFormatter is immutable, so one shared instance
     * serves all threads.
     */
    public final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
}
