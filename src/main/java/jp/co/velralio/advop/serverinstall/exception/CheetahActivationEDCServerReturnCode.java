/*
 * String codes that the EDC server returns as processing results; each constant's value is the
 * same as its name. CheetahActivationReturnCodeConvertMap uses them as lookup keys to pick a
 * CheetahActivationReturnCode. The M-prefixed codes map mostly to success, and the E-prefixed
 * codes map to specific errors.
 */
package jp.co.velralio.advop.serverinstall.exception;

public class CheetahActivationEDCServerReturnCode {

    public final static String M01 = "M01";

    public final static String M02 = "M02";

    public final static String M03 = "M03";

    public final static String M04 = "M04";

    public final static String M08 = "M08";

    public final static String M09 = "M09";

    public final static String M31 = "M31";

    public final static String M32 = "M32";

    public final static String M51 = "M51";

    public final static String M52 = "M52";

    public final static String M53 = "M53";

    /**
     * M60 has no entry in the conversion map, so converting it yields CheetahInternalError.
     */
    public final static String M60 = "M60";

    public final static String E04 = "E04";

    public final static String E05 = "E05";

    public final static String E06 = "E06";

    public final static String E07 = "E07";

    public final static String E09 = "E09";

    public final static String E10 = "E10";

    public final static String E12 = "E12";

    public final static String E13 = "E13";

    public final static String E14 = "E14";

    public final static String E16 = "E16";

    public final static String E17 = "E17";

    public final static String E18 = "E18";

    public final static String E21 = "E21";

    public final static String E23 = "E23";

    public final static String E45 = "E45";

    public final static String E46 = "E46";

    public final static String E49 = "E49";

    public final static String E52 = "E52";

    public final static String E54 = "E54";

    public final static String E61 = "E61";
}
