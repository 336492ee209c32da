/*
 * Loads the riddle's display text from Android string and typed-array resources into a table
 * indexed by attribute and value, then serves it through read-only getters. The constructor does
 * all the work. For each attribute row it opens the resource lists named in the parallel ID
 * tables, fills one AttrItem per value and releases the lists. Grammatical forms with no resource
 * list are built from shared default prefixes plus the item's verb form. After construction
 * nothing is modified, and each getter is a direct array lookup.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.Context;
import android.content.res.TypedArray;

class AttributesBase implements AttributesBaseAbstract
{
    /**
     * One value of one attribute. The constructor assigns all six fields, so the defaults (image
     * -1, empty strings) never survive into the table.
     */
    static class AttrItem
    {
        int image_id = -1;
        String text = "";
        String verb = "";
        String pred = "";
        String abla = "";
        String accu = "";
    }

    /**
     * One row per attribute, in the order of the ID tables. Each row's length is that attribute's
     * value count, so rows may differ in length.
     */
    private final AttrItem[][] items;
    private final String strNearJoint;
    private final String strNextJoint;

    /**
     * Entry i of every ID table describes the same attribute, so these tables must stay aligned by
     * index. In the tables below, -1 means no resource list exists for that attribute and form.
     */
    private static final int iNamesListIDs[] =
    {
        R.array.number_names,
        R.array.flag_names,
        R.array.house_names,
        R.array.drink_names,
        R.array.smoke_names,
        R.array.pet_names,
        R.array.car_names,
        R.array.hobby_names,
        R.array.food_names,
        R.array.profession_names
    };

    private static final int iIconListIDs[] =
    {
        -1,
        R.array.flag_icons,
        R.array.house_icons,
        R.array.drink_icons,
        R.array.smoke_icons,
        R.array.pet_icons,
        R.array.car_icons,
        R.array.hobby_icons,
        R.array.food_icons,
        R.array.profession_icons
    };

    private static final int iVerbsListIDs[] =
    {
        R.array.number_names_verb,
        R.array.flag_names_verb,
        R.array.house_names_verb,
        R.array.drink_names_verb,
        R.array.smoke_names_verb,
        R.array.pet_names_verb,
        R.array.car_names_verb,
        R.array.hobby_names_verb,
        R.array.food_names_verb,
        R.array.profession_names_verb
    };

    private static final int iPredListIDs[] =
    {
        R.array.number_names_pred,
        R.array.flag_names,
        R.array.house_names_pred,
        -1,
        -1,
        -1,
        R.array.car_names_pred,
        -1,
        -1,
        R.array.profession_names_pred
    };

    private static final int iAblaListIDs[] =
    {
        R.array.number_names_abla,
        R.array.flag_names_abla,
        R.array.house_names_abla,
        -1,
        -1,
        -1,
        R.array.car_names_abla,
        -1,
        -1,
        R.array.profession_names_abla
    };

    private static final int iAccuListIDs[] =
    {
        R.array.number_names_accu,
        R.array.flag_names_accu,
        R.array.house_names_accu,
        -1,
        -1,
        -1,
        R.array.car_names_accu,
        -1,
        -1,
        R.array.profession_names_accu
    };

    public AttributesBase(Context context, int length)
    {
        // The attribute count is the shortest table length, so an attribute missing from any table
        // is dropped rather than read past the end. With ten entries in every table the count is
        // 10.
        int iAttributesSize = iNamesListIDs.length;

        if( iIconListIDs.length < iAttributesSize )
        {
            iAttributesSize = iIconListIDs.length;
        }
        if( iVerbsListIDs.length < iAttributesSize )
        {
            iAttributesSize = iVerbsListIDs.length;
        }
        if( iPredListIDs.length < iAttributesSize )
        {
            iAttributesSize = iPredListIDs.length;
        }
        if( iAblaListIDs.length < iAttributesSize )
        {
            iAttributesSize = iAblaListIDs.length;
        }
        if( iAccuListIDs.length < iAttributesSize )
        {
            iAttributesSize = iAccuListIDs.length;
        }

        // The joint strings and default prefixes are read once here and shared by all rows.
        strNearJoint = context.getResources().getString(R.string.nearJoint);
        strNextJoint = context.getResources().getString(R.string.nextJoint);
        String pred_def = context.getResources().getString(R.string.predicateDefault);
        String abla_def = context.getResources().getString(R.string.ablativeDefault);
        String accu_def = context.getResources().getString(R.string.accusativeDefault);

        items = new AttrItem[iAttributesSize][];

        for( int i = 0; i < iAttributesSize; i++ )
        {
            TypedArray names = context.getResources().obtainTypedArray(iNamesListIDs[i]);
            TypedArray verbs = context.getResources().obtainTypedArray(iVerbsListIDs[i]);
            // A negative ID skips the lookup and leaves the list null. The null checks below then
            // fall back to -1 or a built-up string.
            TypedArray icons = iIconListIDs[i] >= 0 ? context.getResources().obtainTypedArray(iIconListIDs[i]) : null;
            TypedArray preds = iPredListIDs[i] >= 0 ? context.getResources().obtainTypedArray(iPredListIDs[i]) : null;
            TypedArray ablas = iAblaListIDs[i] >= 0 ? context.getResources().obtainTypedArray(iAblaListIDs[i]) : null;
            TypedArray accus = iAccuListIDs[i] >= 0 ? context.getResources().obtainTypedArray(iAccuListIDs[i]) : null;

            // Use the shortest of the available lists
            int iItemsSize = names.length();

            if( icons != null && icons.length() < iItemsSize )
            {
                iItemsSize = icons.length();
            }
            if( verbs.length() < iItemsSize )
            {
                iItemsSize = verbs.length();
            }
            if( preds != null && preds.length() < iItemsSize )
            {
                iItemsSize = preds.length();
            }
            if( ablas != null && ablas.length() < iItemsSize )
            {
                iItemsSize = ablas.length();
            }
            if( accus != null && accus.length() < iItemsSize )
            {
                iItemsSize = accus.length();
            }
            items[i] = new AttrItem[iItemsSize];
            for( int j = 0; j < iItemsSize; j++ )
            {
                items[i][j] = new AttrItem();
                // getResourceId returns the given -1 when an entry holds no resource reference.
                // Row 0, which has no icon list, gets -1 for every value.
                items[i][j].image_id = icons != null ? icons.getResourceId(j,-1) : -1;
                items[i][j].text = names.getString(j);
                items[i][j].verb = verbs.getString(j);
                // Missing forms are derived from the verb form. Row 3 has no pred, abla or accu
                // lists, so its pred is the predicate prefix, the verb and a trailing comma, while
                // abla and accu are their prefix followed directly by the verb.
                items[i][j].pred = preds != null ? preds.getString(j) : (pred_def + items[i][j].verb + ",");
                items[i][j].abla = ablas != null ? ablas.getString(j) : (abla_def + items[i][j].verb);
                items[i][j].accu = accus != null ? accus.getString(j) : (accu_def + items[i][j].verb);
            }
            // TypedArray objects must be recycled after use, and every list opened for this row is
            // released before the next row opens its own.
            if( icons != null ) icons.recycle();
            if( preds != null ) preds.recycle();
            if( ablas != null ) ablas.recycle();
            if( accus != null ) accus.recycle();
            names.recycle();
            verbs.recycle();
        }
    }

    /**
     * Index checks are left to the array: an index outside the loaded table throws
     * ArrayIndexOutOfBoundsException, here and in every getter below.
     */
    public String GetDescription(int attr_idx, int val_idx)
    {
        return items[attr_idx][val_idx].text;
    }

    public int GetImageID(int attr_idx, int val_idx)
    {
        return items[attr_idx][val_idx].image_id;
    }

    @Override
    public String GetAttrVerb(int attr_idx, int val_idx) {
        return items[attr_idx][val_idx].verb;
    }

    @Override
    public String GetPredicate(int attr_idx, int val_idx) {
        return items[attr_idx][val_idx].pred;
    }

    @Override
    public String GetAblative(int attr_idx, int val_idx) {
        return items[attr_idx][val_idx].abla;
    }

    @Override
    public String GetAccusative(int attr_idx, int val_idx) {
        return items[attr_idx][val_idx].accu;
    }

    @Override
    public String GetNearJoint()
    {
        return strNearJoint;
    }

    @Override
    public String GetNextJoint()
    {
        return strNextJoint;
    }
}
