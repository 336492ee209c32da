/*
 * Binds saved-game cursor rows to list views, showing the save-time column, stored as millisecond
 * epoch text, as a locale date string and passing every other column through unchanged.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

class SaveCursorAdapter extends SimpleCursorAdapter
{
    public SaveCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void setViewText(TextView v, String text) {
        if (v.getId() == R.id.textSaveTime) {
            super.setViewText(v, (new Date(Long.parseLong(text))).toLocaleString());
        } else {
            super.setViewText(v, text);
        }
    }
}
