/*
 * Maps a device signature, received either as reply bytes or as a single byte, to a device name,
 * and falls back to "NO NAME DEVICE" for anything it does not recognise.
 */
package Converters.ComPortDevice.Enums;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceSignature {


    public final static String SIGN_SWEEPER_CT_300_STRING = "16";
    /**
     * The same signature as UTF-8 bytes, so it holds the two character codes of the text and not
     * the number 16.
     */
    public final static byte[] SIGN_SWEEPER_CT_300 = SIGN_SWEEPER_CT_300_STRING.getBytes(StandardCharsets.UTF_8);


    public final static String DEVICE_SWEEPER_CT_300_NAME = "SWEEPER_CT_3";

    /**
     * The reply is matched as text through HostAnswers.CheckAnswer, which drops the reply's last
     * byte before comparing, so the bytes '1', '6' followed by any trailing byte match.
     */
    public static String getDeviceName(byte[] signatureBytes){
        System.out.println("Signature bytes - " + Arrays.toString(signatureBytes));
        if(HostAnswers.CheckAnswer(SIGN_SWEEPER_CT_300_STRING, signatureBytes))
                return DEVICE_SWEEPER_CT_300_NAME;
        else
            return "NO NAME DEVICE";
    }
    /**
     * This overload compares the numeric byte value 16, not the text "16".
     */
    public static String getDeviceName(byte signatureByte){
        switch (signatureByte) {
            case 16:
                return DEVICE_SWEEPER_CT_300_NAME;
            default:
                return "NO NAME DEVICE";
        }

    }
}
