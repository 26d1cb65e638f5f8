/*
 * Builds and parses the text frames for zone temperature control, sent and received over the
 * IOStream given to the constructor. The request helpers put a zone address string into fixed
 * "*...##" templates. parseFrame tests an incoming frame against a few of the response patterns in
 * a fixed order, using parse to pull out the captured groups, and turns the first match into an
 * IOBticinoMessage keyed by zone with who set to "4". Concrete subclasses still supply IORead,
 * IOWrite and initialize from IODevice. The constructor tags the device as BTICINO.
 */
package com.oblaria.bticino;

import com.oblaria.device.IODevice;
import com.oblaria.device.IODeviceType;
import com.prirotix.io.IOStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IOBticino extends IODevice{

    /**
     * Mode codes that parseFrame stores under the "mode" key; for example, status code 102 becomes
     * ANTIFREEZE (4) and code 1 becomes HEATING (1).
     */
    protected static int HEATING = 1,CONDITIONING = 2,GENERIC=3,ANTIFREEZE=4,PROTECTION = 5;

    //手动，自动，关闭，防冻，热保护，普通保护
    public static final String TMP_Z_AUTOMATIC_REQUEST = "",
        TMP_Z_MANUEL_REQUEST = "",
        TMP_Z_OFF_REQUEST = "",
        TMP_Z_ANTIFREEZE_REQUEST = "",
        TMP_Z_TERMAL_PROTECTION_REQUEST = "",
        TMP_Z_GENERIC_PROTECTION_REQUEST = "",
        TMP_Z_LOCAL_RELEASE_REQEUST = "",
        TMP_Z_TEMPERATURE_REQUEST = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
        TMP_Z_FANCOIL_REQUEST = "",
        TMP_Z_TEMPERATURE_ADJUST_STATUS_REQUEST = "",
        TMP_Z_SET_POINT_STATUS_REQUEST = "",
        TMP_Z_STATUS_REQUEST = "",
        TMP_Z_VALVE_STATUS_REQEUST = "",
        TMP_Z_ACTUATOR_STATUS_REQEUST = "";


    /**
     * Response patterns whose first group always captures the literal 4, so the zone or code
     * starts at index 1 of parse's result. Several constants share the same text, such as the
     * "*#4*zone*0*dddd##" form, and parseFrame uses only four of them.
     */
    public static final String
            TMP_Z_MANUEL_RESPONSE_1 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_MANUEL_RESPONSE_2 = "\\*(4)\\*#(\\d+)\\*#(\\d+)##",
            TMP_Z_OFF_RESPONSE_1 = "\\*(4)\\*303\\*(\\d+)##",
            TMP_Z_OFF_RESPONSE_2 = "\\*(4)\\*(\\d+)\\*#(\\d+)##",
            TMP_Z_OFF_RESPONSE_3 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_TERMAL_PROTECTION_RESPONSE_1 = "\\*(4)\\*(\\d+)\\*#(\\d+)##",
            TMP_Z_TERMAL_PROTECTION_RESPONSE_2 = "\\*(4)\\*202\\*#(\\d+)##",
            TMP_Z_TERMAL_PROTECTION_RESPONSE_3 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_GENERIC_PROTECTION_RESPONSE_1 = "\\*(4)\\*(\\d+)\\*#(\\d+)##",
            TMP_Z_GENERIC_PROTECTION_RESPONSE_2 = "\\*(4)\\*(\\d+)\\*(\\d+)##",
            TMP_Z_GENERIC_PROTECTION_RESPONSE_3 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_LOCAL_RELEASE_RESPONSE_1 = "\\*(4)\\*(\\d+)\\*(\\d+)##",
            TMP_Z_LOCAL_RELEASE_RESPONSE_2 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_TEMPERATURE_RESPONSE = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_FANCOIL_RESPONSE = "\\*#(4)\\*(\\d+)\\*11\\*(\\d+)\\##",
            TMP_Z_TEMPERATURE_ADJUST_STATUS_RESPONSE_1 = "\\*#(4)\\*(\\d+)\\*12\\*(\\d{4})\\*3##",
            TMP_Z_TEMPERATURE_ADJUST_STATUS_RESPONSE_2 = "\\*#(4)\\*(\\d+)\\*12\\*(\\d{4})\\*3##",
            TMP_Z_SET_POINT_STATUS_RESPONSE = "\\*#(4)\\*(\\d+)\\*14\\*(\\d{4})\\*3##",
            TMP_Z_STATUS_RESPONSE_1 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_STATUS_RESPONSE_2 = "\\*#(4)\\*(\\d+)\\*12\\*(\\d{4})\\*3##",
            TMP_Z_STATUS_RESPONSE_3 = "\\*(4)\\*(\\d+)\\*(\\d+)##",
            TMP_Z_STATUS_RESPONSE_4 = "\\*#(4)\\*(\\d+)\\*14\\*(\\d{4})\\*3##",
            TMP_Z_VALVE_STATUS_RESPONSE = "\\*#(4)\\*(\\d+)\\*19\\*(\\d+)\\*(\\d+)##",
            TMP_Z_ACTUATOR_STATUS_RESPONSE = "\\*#(4)\\*(\\d+)#(\\d+)\\*20\\*(\\d+)##",
            TMP_Z_ANTIFREEZE_RESPONSE_1 = "\\*(4)\\*(\\d+)\\*#(\\d+)##",
            TMP_Z_ANTIFREEZE_RESPONSE_2 = "\\*(4)\\*102\\*(\\d+)##",
            TMP_Z_ANTIFREEZE_RESPONSE_3 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##",
            TMP_Z_AUTOMATIC_RESPONSE_1 = "\\*(4)\\*(\\d+)\\*#(\\d+)##",
            TMP_Z_AUTOMATIC_RESPONSE_2 = "\\*#(4)\\*(\\d+)\\*0\\*(\\d{4})##";

    /**
     * Puts the address after "#" inside a fixed template, so "12" gives "*#4*#12*#14*T*M##".
     */
    protected String getZoneManuelRequest(String IP){
        return "*#4*#" + IP + "*#14*T*M##";
    }

    /**
     * Prefixes the address with "#", so "12" gives "*4*311*#12##".
     */
    protected String getZoneAutomaticRequest(String IP){
        return "*4*311*#" + IP + "##";
    }
    /**
     * Uses code 303, the same code that parseFrame reads back as GENERIC with onOff false.
     */
    protected String getZoneOffRequest(String IP){
        return  "*4*303*#" + IP + "##";
    }

    /**
     * Unlike the automatic and off requests, this puts the address without a "#", so "12" gives
     * "*4*102*12##".
     */
    public String getZoneAntifreezeRequest(String IP){
        return  "*4*102*" + IP + "##";
    }
    protected String getZoneTermalProtectionRequest(String IP){
        return  "*4*202*" + IP + "##";
    }

    public String getTmpZGenericProtectionRequest(String IP){
        return  "*4*302*" + IP + "##";
    }

    public String getZoneReleaseRequest(String IP){
        return  "*4*40*" + IP + "##";
    }

    /**
     * 房间温度
     * @param IP
     * @return
     */
    public String getZoneRoomTemperatureRequest(String IP){
        // For "12" this gives "*#4*12*0##". A reply such as "*#4*12*0*0215##" matches
        // TMP_Z_TEMPERATURE_RESPONSE.
        return  "*#4*" + IP + "*0##";
    }

    /**
     * 风机风速
     * @param IP
     * @return
     */
    public String getZoneFancoilRequest(String IP){
        // The reply has the form "*#4*zone*11*speed##", which parseFrame stores as an Integer
        // under "fanspeed".
        return  "*#4*" + IP + "*11##";
    }

    /**
     * 设定温度和模式状态
     * @param IP
     * @return
     */
    public String getZoneSetTempAndModeStatusRequest(String IP){
        return  "*#4*" + IP + "*12##";
    }

    /**
     * 设定点状态
     * @param IP
     * @return
     */
    public String getZoneSetPointStatusRequest(String IP){
        return  "*#4*" + IP + "*14##";
    }

    /**
     * 设备状态
     * @param IP
     * @return
     */
    public String getZoneStatusRequest(String IP){
        // Sends the address with no dimension field, giving "*#4*12##" for "12".
        return  "*#4*" + IP + "##";
    }

    /**
     * 阀门状态
     * @param IP
     * @return
     */
    public String getTmpZValveStatusReqeust(String IP){
        return  "*#4*" + IP + "*19##";
    }

    /**
     * 执行器状态
     * @param IP
     * @return
     */
    public String getZoneActuatorStatusRequest(String IP){
        // Adds "#1" after the address, so "3" gives "*#4*3#1*20##", which matches the "zone#n"
        // shape of TMP_Z_ACTUATOR_STATUS_RESPONSE.
        return  "*#4*" + IP + "#1*20##";
    }

    /**
     * Tries the temperature, fan speed, set-temperature and mode patterns in that order, and the
     * first match decides the keys. Because several response constants share the temperature
     * pattern's text, every frame of that shape lands in the roomtemperature branch. Returns null
     * when no pattern matches.
     */
    protected IOBticinoMessage parseFrame(String frame) {
        HashMap<String, Object> hp = new HashMap<>();
        String[] result = null;
        //设备温度
        result = parse(frame, TMP_Z_TEMPERATURE_RESPONSE);
        if (result != null) {
            hp.put("zone", result[1]);
            // Keeps the four captured digits as a string without converting them, for example
            // "0215".
            hp.put("roomtemperature", result[2]);
        } else {
            //风机风速
            result = parse(frame, TMP_Z_FANCOIL_RESPONSE);
            if (result != null) {
                hp.put("zone", result[1]);
                // A speed too large for an int makes Integer.parseInt throw NumberFormatException
                // out of parseFrame.
                hp.put("fanspeed", Integer.parseInt(result[2]));
            } else {
                //设定温度和模式状态
                result = parse(frame,TMP_Z_TEMPERATURE_ADJUST_STATUS_RESPONSE_1);
                if(result != null){
                    hp.put("zone", result[1]);
                    hp.put("temperature", result[2]);
                }else{
                    //模式状态
                    result = parse(frame, TMP_Z_STATUS_RESPONSE_3);
                    if (result != null) {
                        hp.put("zone", result[2]);
                        int _code = Integer.parseInt(result[1]);
                        // A code other than 0, 1, 102, 202 or 303 leaves only "zone" in the map,
                        // so the message still comes back but has no mode.
                        if(_code != 102 && _code != 202 && _code != 303){
                            switch (_code){
                                case 0:
                                    hp.put("mode",CONDITIONING);//conditioning
                                    hp.put("onOff",true);
                                    break;
                                case 1:
                                    hp.put("mode",HEATING);//Heating
                                    hp.put("onOff",true);
                                    break;
                            }
                        }else {
                            switch (_code){
                                case 102:
                                    hp.put("mode",ANTIFREEZE);//ANTI FREEZE
                                    hp.put("onOff",true);
                                    break;
                                case 303:
                                    hp.put("mode",GENERIC);//Generic mode
                                    hp.put("onOff",false);
                                    break;
                                case 202:
                                    hp.put("mode",PROTECTION);// termal protection
                                    hp.put("onOff",true);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Every branch that matched has put "zone", so in practice null is returned only when no
        // pattern matched.
        if(hp.size()>0){
            if(hp.containsKey("zone")) {
                // where is the zone; who is always "4", the same literal the patterns capture
                // first.
                return new IOBticinoMessage(hp.get("zone").toString(), "4", hp);
            }
        }
        return null;
    }

    /**
     * The stream given at construction, kept for subclasses to read and write frames.
     */
    protected IOStream stream;
    public IOBticino(IOStream stream){
        super(IODeviceType.BTICINO);
        this.stream = stream;
    }

    /**
     * Compiles the format on every call. matches() needs the whole frame to fit, so any extra
     * leading or trailing text gives null. On a match it returns every capture group in order,
     * with group 1 at index 0.
     */
    protected String[] parse(String frame,String format){

        Pattern pattern = Pattern.compile(format);
        Matcher mather = pattern.matcher(frame);
        List<String> hp = new ArrayList<>();
        if (mather.matches()) {
            for (int i = 1; i <= mather.groupCount(); i++) {
                hp.add(mather.group(i));
            }
            String[] ret = new String[hp.size()];
            hp.toArray(ret);
            return ret;
        }
        return null;
    }

    /**
     * Inner class that holds one parsed frame; what is the map built by parseFrame, stored as the
     * same object.
     */
    class IOBticinoMessage {
        String who ;
        HashMap<String,Object> what ;
        String where;

        public IOBticinoMessage(String where,String who,HashMap<String,Object> what){
            this.who = who;
            this.what = what;
            this.where = where;
        }

        public String getWho() {
            return who;
        }

        public HashMap<String, Object> getWhat() {
            return what;
        }

        public String getWhere() {
            return where;
        }
    }

}
