/*
 * Holds a measured value together with its number of decimal places; ScaleValueBuilder fills in
 * one instance through chained setters.
 */
package com.starmicronics.starmgsio;

class ScaleValue {
    private double value;
    private int decimals;

    ScaleValue(double v, int d) {
        value = v;
        decimals = d;
    }

    double getValue() {
        return value;
    }

    void setValue(double v) {
        value = v;
    }

    int getDecimals() {
        return decimals;
    }

    void setDecimals(int d) {
        decimals = d;
    }

    static class ScaleValueBuilder {
        /**
         * Defaults to a value of 0 with -1 decimals, which ScaleFrame returns as the empty result.
         * build hands out this same instance every time, so a later with call changes values
         * already built.
         */
        private ScaleValue builtValue = new ScaleValue(0d, -1);

        ScaleValueBuilder withValue(double v) {
            builtValue.setValue(v);
            return this;
        }

        ScaleValueBuilder withDecimals(int d) {
            builtValue.setDecimals(d);
            return this;
        }

        public ScaleValue build() {
            return builtValue;
        }
    }
}
