/*
 * Builds command byte arrays and stores them through setBytes. Each command takes six fixed bytes,
 * appends the checksum Checksum.compute returns for them, and the method returns this so calls can
 * be chained. initialize stores one fixed request, and withSetting builds a command only for
 * ZeroPointAdjustment. withOutputCondition picks one of two commands that differ only in their
 * last data byte.
 */
package com.starmicronics.starmgsio;

public class ZeroPointSettingCommand extends ScaleCommand {
    private void sendInitCommand() {
        byte[] allParaRequestCommand;
        byte[] command = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, (byte) 0x4D, (byte) 0x01, (byte) 0x02};
        byte[] checkSum = Checksum.compute(command, command.length);
        // The stored array is the six command bytes followed by the checksum, so its length is six
        // plus the checksum length.
        allParaRequestCommand = new byte[command.length + checkSum.length];
        System.arraycopy(command, 0, allParaRequestCommand, 0, command.length);
        System.arraycopy(checkSum, 0, allParaRequestCommand, command.length, checkSum.length);
        setBytes(allParaRequestCommand);
    }

    @Override
    public ScaleCommand withSetting(ScaleSetting setting) {
        // Any other setting leaves the stored bytes as they were, yet this is still returned.
        switch (setting) {
            case ZeroPointAdjustment:
                byte[] command = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, (byte) 0x03, (byte) 0x01, (byte) 0x00};
                byte[] checkSum = Checksum.compute(command, command.length);
                byte[] zeroAdjustmentCommand = new byte[command.length + checkSum.length];
                System.arraycopy(command, 0, zeroAdjustmentCommand, 0, command.length);
                System.arraycopy(checkSum, 0, zeroAdjustmentCommand, command.length, checkSum.length);
                setBytes(zeroAdjustmentCommand);
        }
        return this;
    }

    @Override
    public ScaleCommand withOutputCondition(ScaleOutputConditionSetting setting) {
        // A condition with no case stores nothing, so any bytes set earlier stay in place.
        switch (setting) {
            case ContinuousOutputAtAllTimes:
                byte[] commandOutputConditionAllTimes = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 
                    (byte) 0x4F, (byte) 0x01, (byte) 0x00};
                byte[] checkSum = Checksum.compute(commandOutputConditionAllTimes, commandOutputConditionAllTimes.length);
                byte[] outputConditionAllTimesCommand = new byte[commandOutputConditionAllTimes.length + checkSum.length];
                System.arraycopy(commandOutputConditionAllTimes, 0, outputConditionAllTimesCommand, 0, commandOutputConditionAllTimes.length);
                System.arraycopy(checkSum, 0, outputConditionAllTimesCommand, commandOutputConditionAllTimes.length, checkSum.length);
                setBytes(outputConditionAllTimesCommand);
                break;
            case ContinuousOutputAtStableTimes:
                byte[] commandOutputConditionStableTimes = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 
                    (byte) 0x4F, (byte) 0x01, (byte) 0x01};
                // This reuses the checkSum variable declared in the previous case, since all cases
                // of a switch share one scope.
                checkSum = Checksum.compute(commandOutputConditionStableTimes, commandOutputConditionStableTimes.length);
                byte[] outputConditionStableTimesCommand = new byte[commandOutputConditionStableTimes.length + checkSum.length];
                System.arraycopy(commandOutputConditionStableTimes, 0, outputConditionStableTimesCommand, 0, commandOutputConditionStableTimes.length);
                System.arraycopy(checkSum, 0, outputConditionStableTimesCommand, commandOutputConditionStableTimes.length, checkSum.length);
                setBytes(outputConditionStableTimesCommand);
                break;
        }
        return this;
    }

    @Override
    public ScaleCommand initialize() {
        // initialize returns this only after the request bytes are stored.
        sendInitCommand();
        return this;
    }
}
