/*
 * Holds a saved game on top of GameInfo: database id, the player's grid, start and pause times,
 * error count, save date and name, and disabled values per cell, and moves it through an Android
 * Parcel. The Parcel constructor must read fields in exactly the order writeToParcel writes them,
 * after GameInfo's part, since a Parcel stores no field names. isValid adds its own required
 * fields to GameInfo's checks.
 */
package ru.dranetra.development.einsteinsriddle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

class SaveGameInfo extends GameInfo
{
    public long game_id = -1;

    public byte[][] attr_vals = null;

    public Date start_time = null;

    public Date pause_time = null;

    public long errors_cnt = 0;

    public Date save_date;

    public String save_name;

    public List<Byte>[][] disabled_vals;

    public SaveGameInfo() {}

    public SaveGameInfo(Parcel in) {
        super(in);
        game_id = in.readLong();
        attr_vals = (byte[][])in.readSerializable();
        start_time = (Date)in.readSerializable();
        pause_time = (Date)in.readSerializable();
        errors_cnt = in.readLong();
        save_date = (Date)in.readSerializable();
        save_name = (String)in.readSerializable();
        disabled_vals = (List<Byte>[][])in.readSerializable();
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;
        // game_id keeps its default of -1 until assigned, and that counts as invalid.
        if (game_id == -1) return false;
        if (attr_vals == null) return false;
        if (save_date == null || save_name == null) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(game_id);
        out.writeSerializable(attr_vals);
        out.writeSerializable(start_time);
        out.writeSerializable(pause_time);
        out.writeLong(errors_cnt);
        out.writeSerializable(save_date);
        out.writeSerializable(save_name);
        out.writeSerializable(disabled_vals);
    }

    /**
     * Android looks up this static CREATOR field to rebuild SaveGameInfo objects, and arrays of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<SaveGameInfo> CREATOR = new Parcelable.Creator<SaveGameInfo>() {
        public SaveGameInfo createFromParcel(Parcel in) {
            return new SaveGameInfo(in);
        }
        public SaveGameInfo[] newArray(int size) {
            return new SaveGameInfo[size];
        }
    };
}
