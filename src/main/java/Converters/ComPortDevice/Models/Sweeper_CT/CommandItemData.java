package Converters.ComPortDevice.Models.Sweeper_CT;

import Converters.ComPortDevice.Models.FrequencyItemData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One 12-byte channel command, little-endian: u8 command type (0 ends the list), u8 option bits,
 * u8 slide percent, u16 duration in seconds, then 7 bytes holding the start frequency x100 in the
 * low 28 bits and the finish frequency x100 (0 = no range) in the next 28 bits.
 */
public class CommandItemData {

    private byte commandType = 0;
    private byte slidePercent = 0;
    ByteOptions byteOptions = new ByteOptions();
    FrequencyItemData frequencyItemData = new FrequencyItemData();

    /**
     * An all-zero command, which closes a channel list.
     */
    public CommandItemData() {
    }

    public CommandItemData(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, 12).order(ByteOrder.LITTLE_ENDIAN);
        commandType = byteBuffer.get();
        byteOptions.value = byteBuffer.get();
        slidePercent = byteBuffer.get();
        // getChar keeps the u16 duration unsigned.
        int duration = byteBuffer.getChar();
        // The 56-bit field is built from 4 + 2 + 1 bytes. Each part is masked so that sign
        // extension cannot set the upper bits.
        long frequencies = (byteBuffer.getInt() & 0xFFFFFFFFL) | (byteBuffer.getChar() & 0xFFFFL) << 32 | (byteBuffer.get() & 0xFFL) << 48;
        // The low 28 bits hold the start and the next 28 the finish. A start of 1000.00 Hz is
        // stored as 100000. 28 bits reach at most 268435455, which is 2684354.55 Hz.
        frequencyItemData = new FrequencyItemData((frequencies & 0xFFFFFFF) / 100d, (frequencies >> 28) / 100d, duration);
    }

    /**
     * A finish value of -1 (no range) is kept as 0.
     */
    public CommandItemData(double startValue, double finishValue, int duration, byte slidePercent) {
        this.slidePercent = slidePercent;
        frequencyItemData = new FrequencyItemData(startValue, Math.max(finishValue, 0), duration);
    }

    public byte[] getBytes() {
        // The shift binds tighter than the bitwise or. A start of 10.5 becomes 1050 in bits 0-27;
        // a finish of 20 becomes 2000 in bits 28-55. A start at or above 2^28 / 100 would spill
        // into the finish bits.
        long frequencies = Math.round(frequencyItemData.getStartValue() * 100) | Math.round(frequencyItemData.getFinishValue() * 100) << 28;
        ByteBuffer byteBuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(commandType);
        byteBuffer.put(byteOptions.value);
        byteBuffer.put(slidePercent);
        byteBuffer.putChar((char) frequencyItemData.getDuration());
        // These three puts write bits 0-31, 32-47 and 48-55: seven bytes, in the same order they
        // are read.
        byteBuffer.putInt((int) frequencies);
        byteBuffer.putChar((char) (frequencies >> 32));
        byteBuffer.put((byte) (frequencies >> 48));
        return byteBuffer.array();
    }

    public byte getCommandType() {
        return commandType;
    }

    public void setCommandType(byte commandType) {
        this.commandType = commandType;
    }

    public ByteOptions getByteOptions() {
        return byteOptions;
    }

    public FrequencyItemData getFrequencyItemData() {
        return frequencyItemData;
    }

    @Override
    public String toString() {
        return "{type " + commandType + ", options " + byteOptions.value + ", " + frequencyItemData.getStartValue() + "-" + frequencyItemData.getFinishValue() + " Hz, " + frequencyItemData.getDuration() + " s}";
    }

    /**
     * Option bits: 0 pause, 1 modulation, 2 slide, 3 slide on channel 2, 4 slide on channel 3,
     * 5 external inductor, 6 finish of drawing.
     */
    public static class ByteOptions {

        private byte value = 0;

        private void setBit(int bit, boolean flag) {
            // 1 << bit picks the option bit; clearing with the inverted mask leaves the other bits
            // as they are.
            value = (byte) (flag ? value | 1 << bit : value & ~(1 << bit));
        }

        public boolean isPause() {
            return (value & 1) != 0;
        }

        public void setPause(boolean pause) {
            setBit(0, pause);
        }

        public void setModulation(boolean modulation) {
            setBit(1, modulation);
        }

        public void setSlide(boolean slide) {
            setBit(2, slide);
        }

        public void setSlide2(boolean slide) {
            setBit(3, slide);
        }

        public void setSlide3(boolean slide) {
            setBit(4, slide);
        }

        public void setInductorExternal(boolean inductorExternal) {
            setBit(5, inductorExternal);
        }

        public void setDrawFinish(boolean drawFinish) {
            setBit(6, drawFinish);
        }
    }
}
