/*
 * Turns byte pairs (attribute type, value index) into enum constants through the enums table.
 * GenerateMatrix applies this to every cell, taking each column's type from types. FindValue
 * searches all constants by their toString text and caches what it finds.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.AbstractMap;
import java.util.HashMap;

class ValGenerator {

    /**
     * The position in this array is the type byte, so changing the order changes what stored bytes
     * decode to.
     */
    public static final Class<?>[] enums = new Class[] {HouseIdx.class, Nationality.class, HouseColors.class, Drinks.class, Smock.class, Pet.class, Car.class, Hobby.class, Food.class, Profession.class};

    /**
     * For example, Generate(1, 0) returns the first Nationality constant; a bad index or a
     * non-Valuable constant prints a stack trace and returns null.
     */
    public static Valuable Generate(byte type, byte val) {
        try {
            Object[] values = enums[type].getEnumConstants();
            return ((Valuable)values[val]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Valuable[][] GenerateMatrix(byte[][] houses, Byte[] types) {
        byte houseCount = (byte)houses.length;
        // Every row is assumed to be as long as row 0, and an empty houses array throws here.
        byte attrCount = (byte)houses[0].length;

		Valuable[][] matrix = new Valuable[houses.length][houses[0].length];
		for (byte curHouse = 0; curHouse < houseCount; curHouse++) {
            for (byte attrIdx = 0; attrIdx < attrCount; attrIdx++)
                matrix[curHouse][attrIdx] = Generate(types[attrIdx], houses[curHouse][attrIdx]);
        }
        return matrix;
    }

	private static final AbstractMap<String, Valuable> cache = new HashMap<>();

	/**
	 * Names that are not found are not cached, so each failed lookup scans every enum again; if
	 * two constants share a name, the first in enums order wins.
	 */
	public static Valuable FindValue(String name) {
		if(cache.containsKey(name))
			return cache.get(name);
		for (Class<?> type : enums) {
			for(Object value : type.getEnumConstants()) {
				if(value.toString().equals(name)) {
					cache.put(name, (Valuable) value);
					return (Valuable) value;
				}
			}
		}
		return null;
	}

}
