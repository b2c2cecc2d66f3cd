/*
 * Models a company entry parsed from JSON menu keys and builds an ordered list of these entries.
 * parseJsonList reads each array element as text and parses it with parseJson. Any entry whose
 * IsAllEvent flag is 1 is moved to the front of the list.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfo{
    public static final String TAG= "CompanyInfo";

    public String companyId;
    public String companyName;
    public String companyImage;
    /**
     * True only when IsAllEvent is exactly 1; any other integer gives false.
     */
    public boolean allEvent;

    //Parsers

    /**
     * Parses jsons into list
     * @param jsonText - jsons
     * @return List<CompanyInfo>
     */
    public static List<CompanyInfo> parseJsonList(String jsonText){

        List<CompanyInfo> companies = new ArrayList<CompanyInfo>();

        try {
            JSONArray array = new JSONArray(jsonText);

            for(int i = 0; i < array.length(); i++){
                String jsonCompany = array.getString(i);
                CompanyInfo company = CompanyInfo.parseJson(jsonCompany);

                // Every all-event company ends up at index 0; the empty-list branch gives the same
                // result. Example: input A, B(all), C, D(all) yields D, B, A, C, so later
                // all-event entries come before earlier ones.
                if(company.allEvent){
                    if(!companies.isEmpty()){
                        companies.add(0, company);
                    }
                    else {
                        companies.add(company);
                    }
                }
                else{
                    companies.add(company);
                }
            }
        }
        catch (JSONException e) {
            // An invalid array gives an empty list. A failure mid-loop keeps the companies already
            // placed.
            e.printStackTrace();
        }

        return companies;
    }

    /**
     * Parses a json object into a company
     * @param jsonText - json
     * @return CompanyInfo - instance of it
     */
    public static CompanyInfo parseJson(String jsonText){
        CompanyInfo company = new CompanyInfo();

        try {

            JSONObject jsonObject = new JSONObject(jsonText);

            String companyId = jsonObject.getString("MenuId");
            company.companyId = companyId;

            String companyName = jsonObject.getString("MenuName");
            company.companyName = companyName;

            String companyImage = jsonObject.getString("MenuImage");
            company.companyImage = companyImage;

            int allEventInt = jsonObject.getInt("IsAllEvent");
            company.allEvent = allEventInt == 1;
        }
        catch (JSONException e){
            // The company is still returned: fields read before the missing key are set, later
            // ones stay null, and allEvent stays false.
            e.printStackTrace();
        }

        return company;
    }
}
