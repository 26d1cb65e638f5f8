/*
 * Holds connection values for a QR code and turns them into text: toJson serializes the instance
 * through JsParser, and both toEncrypt forms pass that JSON to Encryptor.encrypt. toDecrypt goes
 * the other way, reading a six-element JSON array by position into a new instance and returning
 * null when that fails.
 */
package com.rentalio.mobile.pages;

import com.rentalio.json.JsObject;
import com.rentalio.mobile.tools.serialize.JsParser;
import com.utils.license.Encryptor;

import java.lang.reflect.InvocationTargetException;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

@JsObject
public class QrCodeInfo {

    private String lIp;

    public String getlIp() {
        return lIp;
    }

    public void setlIp(String lIp) {
        this.lIp = lIp;
    }

    private String iIp;

    public String getiIp() {
        return iIp;
    }

    public void setiIp(String iIp) {
        this.iIp = iIp;
    }

    /**
     * Defaults to 8080 for instances built by the constructor; toDecrypt always overwrites it with
     * the array's second element.
     */
    private int iPrt = 8080;

    public int getiPrt() {
        return iPrt;
    }

    public void setiPrt(int iPrt) {
        this.iPrt = iPrt;
    }

    private String uN;

    public String getuN() {
        return uN;
    }

    public void setuN(String uN) {
        this.uN = uN;
    }

    private String pwd;

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    private String sN;
    public String getsN() {
        return sN;
    }
    private String vS;
    public String getvS() {
        return vS;
    }

    public void setsN(String sN) {
        this.sN = sN;
    }
    public void setvS(String vS) {
        this.vS = vS;
    }

    public String toJson() throws InvocationTargetException, IllegalAccessException {

        JsParser serializer = new JsParser();
        return serializer.serialize(this);
    }

    /**
     * Gives the same result as the static toEncrypt called with this instance.
     */
    public  String toEncrypt() throws InvocationTargetException, IllegalAccessException {

        return Encryptor.encrypt(toJson());
    }

    public static String toEncrypt(QrCodeInfo qrCodeInfo) throws InvocationTargetException, IllegalAccessException {

        return Encryptor.encrypt(qrCodeInfo.toJson());
    }

    /**
     * Any exception is swallowed and yields null, for example from unparsable text, fewer than six
     * elements, or a port that Integer.parseInt rejects, so callers must check for null. vS is not
     * read and stays null.
     */
    public static QrCodeInfo toDecrypt(String encdata) throws InvocationTargetException, IllegalAccessException {
        try {
            QrCodeInfo result = new QrCodeInfo();
            JSONParser parser = new JSONParser();
            // The cast requires the top-level value to be an array; a JSON object here throws
            // ClassCastException, which the catch below turns into null.
            JSONArray jArray = (JSONArray) parser.parse(encdata);

            // positional layout: serial, port, local IP, IP, user name, password
            result.setsN(jArray.get(0).toString());
            result.setiPrt(Integer.parseInt(jArray.get(1).toString()));
            result.setlIp(jArray.get(2).toString());
            result.setiIp(jArray.get(3).toString());
            result.setuN(jArray.get(4).toString());
            result.setPwd(jArray.get(5).toString());
            return result;
        } catch (Exception e) {
        }
        return null;
    }
}
