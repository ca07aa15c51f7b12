/*
 * Keeps the signed-in member's profile in static fields and converts it to and from one
 * pipe-separated string stored through Config under the key "UserInfo". Init loads that string
 * into the fields, LoginOK fills them from a login JSON reply and then calls Save, and Clear
 * resets them in memory only. Any string field containing "|" is written with a full-width "｜"
 * instead, so that splitting on "|" keeps the eleven positions aligned.
 */
package com.android.uuzocar;

import android.content.Context;

import org.json.JSONObject;

public class UserInfo {

    public static int ID = 0;
    public static String LoginName = "";//登录名
    public static String Password = "";
    public static String RealName = "";
    public static String IDCard = "";
    public static int IsSMRZ = 0;
    public static String IDCardEndTime = "";
    public static String MemberListStr = "";
    public static String LoginPwd = "";
    public static String DeviceID = "";
    public static long Mileage;

    /**
     * Field order is ID, LoginName, Password, MemberListStr, RealName, IDCard, IDCardEndTime,
     * IsSMRZ, LoginPwd, DeviceID, Mileage, and Init reads the same positions. AddMileage only
     * affects the stored text: with Mileage 100 and AddMileage 5, "105" is written but the Mileage
     * field stays 100 until Init runs again.
     */
    public static void Save(Context context, long AddMileage) {
        Config.SetData_String(context, "UserInfo", ID + "|" + LoginName.replace("|", "｜") + "|" + Password.replace("|", "｜") + "|" + MemberListStr.replace("|", "｜")
                + "|" + RealName.replace("|", "｜")
                + "|" + IDCard.replace("|", "｜")
                + "|" + IDCardEndTime.replace("|", "｜")
                + "|" + IsSMRZ
                + "|" + LoginPwd.replace("|", "｜")
                + "|" + DeviceID.replace("|", "｜")
                + "|" + (Mileage + AddMileage)
        );
    }

    public static void Init(Context context) {
        try {
            String[] list = Config.GetData_String(context, "UserInfo").split("\\|");
            // Because the last part is always a number, split never drops trailing empties, so a
            // complete record has exactly 11 parts. A shorter or missing record leaves every field
            // unchanged.
            if (list.length >= 11) {
                ID = Integer.valueOf(list[0]);
                LoginName = list[1].replace("｜", "|");
                Password = list[2].replace("｜", "|");
                MemberListStr = list[3].replace("｜", "|");
                RealName = list[4].replace("｜", "|");
                IDCard = list[5].replace("｜", "|");
                IDCardEndTime = list[6].replace("｜", "|");
                IsSMRZ = Integer.valueOf(list[7].replace("｜", "|"));
                LoginPwd = list[8].replace("｜", "|");
                DeviceID = list[9].replace("｜", "|");
                Mileage = Long.valueOf(list[10]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * LoginName is not reset here, and nothing is saved.
     */
    public static void Clear() {
        ID = 0;
        Password = "";
        RealName = "";
        IDCard = "";
        IsSMRZ = 0;
        IDCardEndTime = "";
        MemberListStr = "";
        LoginPwd = "";
        DeviceID = "";
        Mileage = 0;
    }

    /**
     * RealName, MemberListStr and Mileage are not taken from the reply, so Save writes their
     * current values. A missing required key throws, which skips Save.
     */
    public static void LoginOK(Context context, JSONObject JO) {
        try {
            UserInfo.ID = JO.getInt("ID");
            UserInfo.LoginName = JO.getString("LoginName");
            UserInfo.Password = JO.getString("Password");
            UserInfo.IDCard = JO.getString("IDCard");
            UserInfo.IDCardEndTime = JO.getString("IDCardEndTime");
            UserInfo.IsSMRZ = JO.getInt("IsSMRZ");
            UserInfo.LoginPwd = JO.getString("LoginPwd");
            UserInfo.DeviceID = JO.has("DeviceID") ? JO.getString("DeviceID") : "";

            UserInfo.Save(context, 0);
        } catch (Exception e) {

        }
    }
}
