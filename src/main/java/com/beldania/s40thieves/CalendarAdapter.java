/*
 * Renders one month's day cells from a list of day strings. The constructor notes today's day of
 * month only when the given date is in the current month and year. A cell whose day has a record
 * in the event map with its third slot set shows a medal instead of a number. Every other cell is
 * coloured as past, today or upcoming.
 */
package com.beldania.s40thieves;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CalendarAdapter extends ArrayAdapter<String>{
    /**
     * Stays -1 unless the shown month is the current one, which makes every day draw as a past
     * day.
     */
    private int today = -1;
    private Context context;
    private Date date;
    private HashMap<Date,String[]> eventDays;
    public int selectedItem;

    private LayoutInflater inflater;

    public CalendarAdapter(Context context, Date date, ArrayList<String> days, HashMap<Date, String[]> eventDays ) {
        super(context, R.layout.control_calendar_day, days);
        this.context = context;
        this.date = date;
        if (date.getMonth() == new Date().getMonth() && date.getYear() == new Date().getYear())
            today = date.getDate();
        this.eventDays = eventDays;
        inflater = LayoutInflater.from(context);
    }


    @NonNull
    @Override
    public View getView( int position, View view, @NonNull ViewGroup parent) {
        String dayString = getItem(position);
        int dayNumber = 0;
        if (dayString != null)
            dayNumber = Integer.parseInt(dayString);

        if (view == null)
            view = inflater.inflate(R.layout.control_calendar_day, parent, false);


        if ( (dayNumber > 0) && (eventDays != null) ) {
            // Moves the Date passed to the constructor, which the caller also holds, to this
            // cell's day so it can serve as the map key.
            date.setDate(dayNumber);
            if (eventDays.get(date)[2] != null) {
                view.setBackground(AppCompatResources.getDrawable(context,R.drawable.imedal));
                ((TextView) view).setText(null);
                return view;
            }
        }

        // A recycled view may still carry the medal background, so it is cleared before a number
        // is drawn.
        view.setBackgroundResource(0);

        // With today at 15, day 10 is drawn black, 15 bold blue and 20 light grey.
        if ((today < 0) || (dayNumber < today)) {
            ((TextView)view).setTypeface(null, Typeface.NORMAL);
            ((TextView)view).setTextColor(Color.BLACK);
        } else {
            if (dayNumber == today) {
                ((TextView)view).setTypeface(null, Typeface.BOLD);
                ((TextView)view).setTextColor(Color.BLUE);
            } else {
                ((TextView)view).setTypeface(null, Typeface.NORMAL);
                ((TextView)view).setTextColor(Color.LTGRAY);
            }
        }

        ((TextView)view).setText(dayString);

        return view;
    }
}
