/*
 * Holds a game session's rule table, difficulty level, used value sets and used attributes, and
 * carries them between Android components through a Parcel. Each field is stored with
 * writeSerializable, and the Parcel constructor reads them back in the same order. equals and
 * hashCode compare array contents deeply rather than array identity.
 */
package ru.dranetra.development.einsteinsriddle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Object that holds game session data, along with all used game's rules
 */
class GameInfo implements Parcelable {
    public GameInfo() {

    }

    public byte[][] rules = null;
    public RiddleCore.DifficultyLevel level = null;
    public FixedBitSet[] used_vals = null;
    public Byte[] used_attrs = null;

    /**
     * Copies only the references, so both objects share the same arrays and a change to one array
     * shows in both.
     */
    public GameInfo(GameInfo i) {
        rules = i.rules;
        level = i.level;
        used_vals = i.used_vals;
        used_attrs = i.used_attrs;
    }

    /**
     * Both equals and hashCode rely on this check.
     */
    public boolean isValid() {
        return rules != null && level != null && used_vals != null && used_attrs != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(rules);
        dest.writeSerializable(level);
        dest.writeSerializable(used_vals);
        dest.writeSerializable(used_attrs);
    }

    public GameInfo(Parcel in) {
        // Reads must keep the order used in writeToParcel, or a cast here fails at runtime.
        rules = (byte[][])in.readSerializable();
        level = (RiddleCore.DifficultyLevel)in.readSerializable();
        used_vals = (FixedBitSet[])in.readSerializable();
        used_attrs = (Byte[])in.readSerializable();
    }

    public static final Parcelable.Creator<GameInfo> CREATOR = new Parcelable.Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel parcel) {
            return new GameInfo(parcel);
        }

        @Override
        public GameInfo[] newArray(int i) {
            return new GameInfo[i];
        }
    };

    @Override
    public int hashCode() {
        // Deep hashes make arrays with equal contents hash alike, not only the same array.
        // Objects missing a field are all equal, so they all hash alike.
        if (!isValid()) return 0;
        return Objects.hash(Arrays.deepHashCode(rules), level,
                Arrays.deepHashCode(used_vals), Arrays.deepHashCode(used_attrs));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        GameInfo g = (GameInfo) obj;
        // A complete object never equals an incomplete one. Two incomplete objects are equal
        // whatever fields they do hold.
        if (isValid() != g.isValid()) return false;
        if (!isValid()) return true;

        if (!Arrays.deepEquals(rules, g.rules)) return false;
        // Enum constants are singletons, so identity comparison is enough.
        if (level != g.level) return false;
        if (!Arrays.deepEquals(used_vals, g.used_vals)) return false;
        if (!Arrays.deepEquals(used_attrs, g.used_attrs)) return false;
        return true;
    }
}
