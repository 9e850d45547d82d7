/*
 * Displays one month: a header with previous and next arrows around the month name and year, a row
 * of short weekday names, and a grid of six rows of seven day cells. init builds the whole widget
 * tree once. The arrows only move the month held in calendar and request a layout update.
 * onUpdateLayout then rewrites the label and every cell's number and colours from that month,
 * greying the cells filled with days from the neighbouring months.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class CalendarWidget extends BoxWidget {

    /**
     * Holds the month being shown; only its year and month are read when the grid is filled, and
     * each arrow moves it by exactly one month.
     */
    private Calendar calendar;
    private TextWidget monthYearLabel;
    /**
     * Holds six row containers of seven cells each; onUpdateLayout casts every cell to TextWidget,
     * so every child added below a row must be one.
     */
    private BoxWidget grid;

    public CalendarWidget(Context context) {
        super(context);
    }

    public CalendarWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public CalendarWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public CalendarWidget(Context context, String width, float height) {
        super(context, width, height);
    }

    public CalendarWidget(Context context, float width, String height) {
        super(context, width, height);
    }

    @Override
    protected void init() {
        super.init();
        // Starts on the current month.
        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Stacks the header, the weekday row and the grid vertically.
        setContentDirection(FlexLayout.ContentDirection.COLUMN);

        BoxWidget monthYearContainer = new BoxWidget(context, "100%", "20%");
        monthYearContainer.setAlignContent(FlexLayout.Alignment.CENTER);
        monthYearContainer.setJustifyContent(FlexLayout.Alignment.CENTER);
        monthYearContainer.style.setBackgroundColor(0xF44336);
        monthYearContainer.setPadding(10f);
        addChild(monthYearContainer);

        BoxWidget previousButton = new BoxWidget(context, "8%", "70%") {
            @Override
            protected void drawShape(GLCanvas canvas, float x, float y, float width, float height, float borderLeftWidth, float borderTopWidth) {
                // Left-pointing triangle: the tip sits at the middle of the left edge and the base
                // runs along the right edge.
                canvas.drawPolygon(x, y + height * 0.5f,
                        x + width, y,
                        x + width, y + height,
                        x, y + height * 0.5f);
            }
        };
        previousButton.setOnClickListener(layout -> {
            // Calendar.add rolls the year as well, so going back from January gives December of
            // the previous year; onUpdateLayout rebuilds the label and cells from calendar.
            calendar.add(Calendar.MONTH, -1);
            requestLayoutUpdate();
        });
        previousButton.style.setBackgroundColor(0xFFFFFF);
        monthYearContainer.addChild(previousButton);

        monthYearLabel = new TextWidget(context, "100%", "auto");
        monthYearLabel.style.setColor(0xFFFFFF);
        monthYearLabel.setTextSize(28);
        monthYearLabel.setJustifyContent(FlexLayout.Alignment.CENTER);
        monthYearContainer.addChild(monthYearLabel);

        BoxWidget nextButton = new BoxWidget(context, "8%", "70%") {
            @Override
            protected void drawShape(GLCanvas canvas, float x, float y, float width, float height, float borderLeftWidth, float borderTopWidth) {
                // Right-pointing triangle: the base runs along the left edge and the tip sits at
                // the middle of the right edge.
                canvas.drawPolygon(x, y,
                        x + width, y + height * 0.5f,
                        x, y + height,
                        x, y);
            }
        };
        nextButton.setOnClickListener(view -> {
            calendar.add(Calendar.MONTH, 1);
            requestLayoutUpdate();
        });
        nextButton.style.setBackgroundColor(0xFFFFFF);
        monthYearContainer.addChild(nextButton);

        BoxWidget weekdaysContainer = new BoxWidget(context, "100%", "15%");
        weekdaysContainer.setAlignContent(FlexLayout.Alignment.CENTER);
        weekdaysContainer.style.setBackgroundColor(0xD32F2F);
        addChild(weekdaysContainer);
        Locale locale = Locale.getDefault();
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);
        String[] weekdays = dfs.getShortWeekdays();
        // Starts at 1 because this array is indexed by Calendar DAY_OF_WEEK values, which start at
        // 1 with Sunday; the labels therefore always run Sunday to Saturday, the same column order
        // onUpdateLayout uses.
        for (int i = 1; i < weekdays.length; i++) {
            TextWidget weekdayLabel = new TextWidget(context, "100%", "auto");
            weekdayLabel.setJustifyContent(FlexLayout.Alignment.CENTER);
            weekdayLabel.setTextSize(22);
            weekdayLabel.setText(weekdays[i].toUpperCase(locale));
            weekdayLabel.style.setColor(0xFFFFFF);
            weekdaysContainer.addChild(weekdayLabel);
        }

        grid = new BoxWidget(context, "100%", "100%");
        grid.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        addChild(grid);
        // Six rows of seven give 42 cells, enough for the longest case: a 31-day month starting on
        // Saturday needs 6 leading cells plus 31, which is 37.
        for (int i = 0; i < 6; i++) {
            BoxWidget container = new BoxWidget(context, "100%", "100%");
            grid.addChild(container);
            for (int j = 0; j < 7; j++) {
                TextWidget placeholder = new TextWidget(context, "100%", "100%");
                placeholder.setAlignContent(FlexLayout.Alignment.CENTER);
                placeholder.setJustifyContent(FlexLayout.Alignment.CENTER);
                placeholder.setBorderWidth(2f);
                placeholder.style.setBorderColor(0x9E9E9E);
                placeholder.setTextSize(28);
                container.addChild(placeholder);
            }
        }
    }

    /**
     * Refills all 42 cells on each pass. n numbers the cells from 1 across the rows, so in the
     * first row it equals DAY_OF_WEEK. Cells before the month's first weekday get the last days of
     * the previous month, then come days 1 to daysInMonth, then the next month's days counted from
     * 1.
     */
    @Override
    public void onUpdateLayout() {
        Locale locale = Locale.getDefault();
        int calendarYear = calendar.get(Calendar.YEAR);
        int calendarMonth = calendar.get(Calendar.MONTH);
        String calendarMonthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale).toUpperCase(locale);
        monthYearLabel.setText(calendarMonthName + " " + calendarYear);

        Calendar tmpCalendar = Calendar.getInstance();
        // Only the date moves to the 1st; the time of day is left at now, which doesn't affect the
        // weekday or the month length.
        tmpCalendar.set(calendarYear, calendarMonth, 1);
        int firstDayWeekday = tmpCalendar.get(Calendar.DAY_OF_WEEK);
        int daysInMonth = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Stepping back from the 1st always lands on a real date, so the maximum is the previous
        // month's length; January yields December of the year before.
        tmpCalendar.add(Calendar.MONTH, -1);
        int daysInPreviousMonth = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The same instance is reused to read today, so the highlight appears only when the shown
        // month is the current one.
        tmpCalendar.setTimeInMillis(System.currentTimeMillis());
        int currentDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);
        boolean isCurrentMonth = tmpCalendar.get(Calendar.YEAR) == calendarYear && tmpCalendar.get(Calendar.MONTH) == calendarMonth;

        int dayNumber = 1;
        int dayOverflow = 0;
        for (int i = 0, n = 1; i < grid.getChildCount(); i++) {
            FlexLayout container = grid.getChildAt(i);
            for (int j = 0; j < container.getChildCount(); j++) {
                TextWidget placeholder = (TextWidget) container.getChildAt(j);
                // Every cell is reset first so that text, highlight and grey from the previously
                // shown month don't carry over.
                placeholder.setText("");
                placeholder.style.setBackgroundColor(0, 0);
                placeholder.style.setColor(0);
                if (n >= firstDayWeekday && dayNumber <= daysInMonth) {
                    placeholder.setText(dayNumber);
                    if (isCurrentMonth && dayNumber == currentDay) {
                        placeholder.style.setBackgroundColor(0xF44336);
                        placeholder.style.setColor(0xFFFFFF);
                    }
                    dayNumber++;
                } else {
                    placeholder.style.setColor(0x757575);
                    if (n < firstDayWeekday) {
                        // Example: a month starting on Wednesday (4) after a 31-day month gives 31
                        // - 4 + 1 + n, which is 29, 30 and 31 for n = 1, 2 and 3.
                        placeholder.setText((daysInPreviousMonth - firstDayWeekday) + 1 + n);
                    } else {
                        // Trailing cells count on from 1: a 30-day month starting on Sunday uses
                        // 30 cells and leaves 12, showing 1 to 12.
                        dayOverflow++;
                        placeholder.setText(dayOverflow);
                    }
                }
                n++;
            }
        }

        super.onUpdateLayout();
    }
}
