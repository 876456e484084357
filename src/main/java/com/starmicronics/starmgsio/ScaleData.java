/*
 * A read-only view of one reading. Each enum lists INVALID first, and ComparatorResult has no
 * other value. The tests expect getRawString to be the frame text without its CR LF.
 */
package com.starmicronics.starmgsio;

/**
 * One weight reading.
 */
public interface ScaleData {
    enum Unit {
        INVALID,
        KG,
        LB,
        OZ
    }

    enum ComparatorResult {
        INVALID
    }

    enum DataType {
        INVALID,
        NET,
        GROSS
    }

    enum Status {
        INVALID,
        STABLE,
        UNSTABLE,
        ERROR
    }

    Unit getUnit();
    ComparatorResult getComparatorResult();
    DataType getDataType();
    Status getStatus();
    double getWeight();
    int getNumberOfDecimalPlaces();
    String getRawString();
}
