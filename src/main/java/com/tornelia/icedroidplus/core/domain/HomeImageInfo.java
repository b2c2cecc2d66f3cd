/*
 * Turns a JSON array of home-screen images into a list of records sorted by their display order.
 * Each record keeps the image's names, order, file and five size-specific URLs.
 */
package com.tornelia.icedroidplus.core.domain;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeImageInfo {
    public static final String TAG = "HomeImageInfo";

    public String ImageName;
    public String FileName;
    public int ImageOrder;
    public String ImageFile;
    public String ImageOriginal;
    public String ImageXLarge;
    public String ImageLarge;
    public String ImageMedium;
    public String ImageSmall;
    public Bitmap imageBitmap;

    /**
     * A missing key or a non-object entry ends the loop. The images read before it are still
     * sorted and returned, and malformed text gives an empty list, never null.
     */
    public static List<HomeImageInfo> parseJson(String jsonString) {
        List<HomeImageInfo> info = new ArrayList<HomeImageInfo>();
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                HomeImageInfo image = new HomeImageInfo();
                image.ImageName = item.getString("ImageName");
                image.FileName = item.getString("FileName");
                image.ImageOrder = item.getInt("ImageOrder");
                image.ImageFile = item.getString("ImageFile");
                image.ImageOriginal = item.getJSONObject("Images").getString("original");
                image.ImageXLarge = item.getJSONObject("Images").getString("x_large");
                image.ImageLarge = item.getJSONObject("Images").getString("large");
                image.ImageMedium = item.getJSONObject("Images").getString("medium");
                image.ImageSmall = item.getJSONObject("Images").getString("small");

                info.add(image);
            }

        } catch (Exception jEx) {
            jEx.printStackTrace();
        }

        // Sorts ascending by ImageOrder; Integer.compareTo cannot overflow the way a subtraction
        // could, and the stable sort keeps equal orders in input order.
        Collections.sort(info, new Comparator<HomeImageInfo>() {
            @Override
            public int compare(HomeImageInfo lhs, HomeImageInfo rhs) {
                return Integer.valueOf(lhs.ImageOrder).compareTo(Integer.valueOf(rhs.ImageOrder));
            }
        });

        return info;
    }
}
