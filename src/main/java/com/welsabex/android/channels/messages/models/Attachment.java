/*
 * Gson model of one message attachment, with snake_case JSON keys for the thumbnail fields; static
 * helpers decide whether an attachment is an image and parse a JSON array of attachments into a
 * list.
 */
package com.welsabex.android.channels.messages.models;

import com.welsabex.android.utils.CLog;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Attachment {
    private static final String TAG = "Attachment";

    public static final String TYPE_JPEG = "image/jpeg";

    @Expose
    public String id;

    @Expose
    public String name;

    @Expose
    public String url;

    @Expose
    public String type; //image/jpeg

    @Expose
    public String time;

    @Expose
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    @Expose
    @SerializedName("thumbnail_width")
    public int thumbnailWidth;

    @Expose
    @SerializedName("thumbnail_height")
    public int thumbnailHeight;


    /**
     * Logs the type, then returns false for a null attachment or a null or empty type; otherwise
     * true when the type contains "image", so "image/jpeg" passes but "application/pdf" does not.
     */
    public static boolean canBePreviewedWithFresco(Attachment attachment){
        if(attachment == null){
            return false;
        }

        final String type = attachment.type;
        CLog.i(TAG, "File type is : " + type);
        return type != null && !type.isEmpty() && type.contains("image");
    }

    /**
     * The Guava TypeToken keeps the ArrayList element type so Gson builds Attachment objects; Gson
     * returns null for null or empty input and throws on malformed JSON.
     */
    public static ArrayList<Attachment> getArrayListFromJson(String json){
        Gson gson = new Gson();
        Type typeOfT = new TypeToken<ArrayList<Attachment>>(){}.getType();
        return gson.fromJson(json, typeOfT);
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", time='" + time + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", thumbnailWidth=" + thumbnailWidth +
                ", thumbnailHeight=" + thumbnailHeight +
                '}';
    }
}
