/*
 * Gives ScaleData implementations shared storage for one parsed frame. Subclasses fill it in
 * through protected setters, and the interface getters read it back. Until a setter runs, each
 * field holds INVALID, an empty byte array or an empty ScaleValue.
 */
package com.starmicronics.starmgsio;

abstract class ScaleDataBase implements ScaleData {
    protected byte[] rawBytes = new byte[0];
    protected ScaleData.Unit unit = ScaleData.Unit.INVALID;
    protected ScaleData.ComparatorResult comparatorResult = ScaleData.ComparatorResult.INVALID;
    protected ScaleData.DataType dataType = ScaleData.DataType.INVALID;
    protected ScaleData.Status status = ScaleData.Status.INVALID;
    /**
     * The weight and the number of decimal places both come from this one value.
     */
    protected ScaleValue measurement = new ScaleValue.ScaleValueBuilder().build();

    /**
     * It stores the caller's array reference without copying it.
     */
    protected void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }
    @Override
    public Unit getUnit() {
        return this.unit;
    }
    protected void setUnit(Unit unit) {
        this.unit = unit;
    }
    @Override
    public ComparatorResult getComparatorResult() {
        return this.comparatorResult;
    }
    protected void setComparatorResult(ComparatorResult comparatorResult) {
        this.comparatorResult = comparatorResult;
    }
    @Override
    public DataType getDataType() {
        return this.dataType;
    }
    protected void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
    @Override
    public Status getStatus() {
        return this.status;
    }
    protected void setStatus(Status status) {
        this.status = status;
    }
    /**
     * It delegates to the stored ScaleValue, so a frame with no measurement returns whatever the
     * empty ScaleValue holds.
     */
    @Override
    public double getWeight() {
        return this.measurement.getValue();
    }
    @Override
    public int getNumberOfDecimalPlaces() {
        return this.measurement.getDecimals();
    }
    protected void setMeasurement(ScaleValue measurement) {
        this.measurement = measurement;
    }
    /**
     * It decodes with the platform default charset, so an untouched instance gives an empty
     * string.
     */
    @Override
    public String getRawString() {
        return new String(this.rawBytes);
    }
}
