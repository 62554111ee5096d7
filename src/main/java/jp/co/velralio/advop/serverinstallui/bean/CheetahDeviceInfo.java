/*
 * Collects identifiers of the current device once, in the constructor, and exposes them as
 * read-only values or as a DeviceInfo. The serial number is fetched first on a worker thread; the
 * model code is cut from it, the lock code is a folded MD5 hash of it, and the id2 code joins
 * model code and serial. Because each step reads the fields set by the previous ones, the
 * constructor's order of calls must stay as it is. The language code is mapped from the default
 * locale independently of the other values.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;

public class CheetahDeviceInfo {

    private String language, modelCode, serialNo, lockCode, id2Code;
    private final String LANGUAGE_JA="ja";
    private String langCode="";
    private String machine_serial="";
    private final String HYPHEN="-";

    /** CheetahDeviceInfo constructor
     */
    public CheetahDeviceInfo() throws IOException{
        this.serialNo = getSerialNoFromFlair();
        this.language = getLangCode();
        this.modelCode = generateModelCode();
        this.lockCode = generateLockCode(this.serialNo);
        this.id2Code = generateId2Code();
    }

    /** getLangCode
     *
     * @return language code for the default locale
     */
    private String getLangCode(){
        // Compares the whole Locale string exactly, so a default locale of ja_JP or en_US does not
        // hit the ja or en branches and ends in the fallback "def"; the result is also stored in
        // the langCode field.
        String loc = Locale.getDefault().toString();

        if(loc.equals("ja")){
            langCode = "ja";
        }else if(loc.equals("en_GB")){
            langCode = "en_GB";
        }else if(loc.equals("en")){
            langCode = "en_US";
        }else if(loc.equals("fr")){
            langCode = "fr";
        }else if(loc.equals("de")){
            langCode = "De";
        }else if(loc.equals("it")){
            langCode = "It";
        }else if(loc.equals("es")){
            langCode = "es";
        }else if(loc.equals("nl")){
            langCode = "Nl";
        }else if(loc.equals("nb")){
            langCode = "no";
        }else if(loc.equals("da")){
            langCode = "Da";
        }else if(loc.equals("sv")){
            langCode = "Sv";
        }else if(loc.equals("pl")){
            langCode = "pl";
        }else if(loc.equals("pt")){
            langCode = "Pt";
        }else if(loc.equals("hu")){
            langCode = "Hu";
        }else if(loc.equals("cs")){
            langCode = "cs";
        }else if(loc.equals("fi")){
            langCode = "fi";
        }else if(loc.equals("zh_CN")){
            langCode = "zh_CN";
        }else if(loc.equals("zh_TW")){
            langCode = "zh_TW";
        }else if(loc.equals("th")){	//Thai
            langCode = "def";
        }else if(loc.equals("ru")){
            langCode = "Ru";
        }else if(loc.equals("iw")){
            langCode = "def";		//Hebrew
        }else if(loc.equals("ar")){
            langCode = "Ar";
        }else if(loc.equals("el")){
            langCode = "def";		//Greek
        }else if(loc.equals("ko")){
            langCode = "ko";
        }else if(loc.equals("ca")){
            langCode = "ca";
        }else if(loc.equals("tr")){
            langCode = "def";
        }else if(loc.equals("pt_BR")){
            langCode = "def";
        }else{
            langCode = "def";
        }

        return langCode;
    }

    /** getSerialNoFromFlair
     *
     * @return machine serial number
     * @throws IOException
     */
    private String getSerialNoFromFlair() throws IOException{
        // Get Serial number from Flair.
        Thread th = new Thread(){
            public void run(){
                super.run();
                CatsClient mCatsClient = new CatsClient();
                try{
                    // If getMachineSerial throws IOException, machine_serial keeps its initial
                    // empty string and that is what gets returned.
                    machine_serial = mCatsClient.getMachineSerial();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        };
        th.start();
        try{
            // join blocks the caller until the worker finishes, so machine_serial is read only
            // after the thread has written it; if the wait is interrupted, whatever the field
            // holds at that moment is returned.
            th.join();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return machine_serial;
    }

    /** generateModelCode
     *
     * @return model code taken from the head of the serial number
     */
    private String generateModelCode() {
        String serNo = this.getSerialNo();

        if (serNo == null) {
            return "";
        } else {
            // Serials shorter than four characters give an empty model code, which in turn makes
            // generateId2Code return an empty string.
            if (serNo.length() < 4) {
                return "";
            } else {
                // A hyphen anywhere in the serial selects four characters: "ABCD-123" gives
                // "ABCD", while "ABC1234" gives "ABC".
                if(serNo.indexOf(HYPHEN)==-1){ // serialNo doesn't include "-".

                    return serNo.substring(0, 3);
                }else{
                    return serNo.substring(0, 4);
                }
            }
        }
    }

    /** generateLockCode
     *
     * @param serialNo
     * @return "R" followed by the folded MD5 digest of the serial number in hex
     */
    private String generateLockCode(String serialNo) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return "";
        }
        // getBytes uses the platform default charset; the 16-byte MD5 digest is then folded in
        // half by XORing byte i with byte i+8 for i from 0 to 7.
        byte[] mb5_bin = md.digest(serialNo.getBytes());
        StringBuffer buf = new StringBuffer("R");//append 'R'
        for (int i= 0 ;i < 8 ;i ++ ) {
            int m = mb5_bin[i];
            m ^= mb5_bin[i+ 8];
            // Masking drops the sign extension of the Java byte so each value lies in 0 to 255;
            // for example 0x0A XOR 0x03 gives 0x09, padded below to "09", and the full result is
            // "R" plus 16 hex digits, 17 characters.
            m = m& 0xff;
            String hs = Integer.toHexString(m);
            if (hs.length() <2)
                buf.append("0");
            buf.append(hs);
        }
        String ret = buf.toString();
        return ret;
    }

    /** generateId2Code
     *
     * @return model code and serial number joined with padding spaces
     */
    private String generateId2Code() {

        String id2Code = "";
        String modCode = this.getModelCode();
        if (modCode == null || "".equals(modCode)) {
            id2Code = "";
        } else {
            // Model code plus spaces always fills six characters before the serial: "ABC" gets
            // three spaces and "ABCD" two, giving "ABC   ABC1234"; generateModelCode yields no
            // other lengths.
            if (modCode.length() ==3) { // Model code: 3 characters
                id2Code = modCode + "   " + this.getSerialNo();
            } else if (modCode.length() ==4) { // Model code: 4 characters
                id2Code = modCode + "  " + this.getSerialNo();
            }
        }
        return id2Code;
    }

    /** get modelCode
     */
    public String getModelCode () {
        return this.modelCode;
    }

    /** get serialNo
     */
    public String getSerialNo () {
        return this.serialNo;
    }

    /** get lockCode
     */
    public String getLockCode () {

        return this.lockCode;
    }

    /** get language
     */
    public String getLanguage () {
        return this.language;
    }

    /** get id2Code
     */
    public String getId2Code() {
        return this.id2Code;
    }

    /** getDeviceInfo
     *
     * @return DeviceInfo built from this device information
     */
    public DeviceInfo getDeviceInfo() {
        // Copies the five values computed in the constructor; nothing is recomputed here.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModelCode(this.modelCode);
        deviceInfo.setSerialNo(this.serialNo);
        deviceInfo.setLockCode(this.lockCode);
        deviceInfo.setLanguage(this.language);
        deviceInfo.setId2Code(this.id2Code);
        return deviceInfo;
    }

}
