/*
 * Builds a store's configuration (name, lead time, tax rate, service fee, gratuity, guest-phone
 * flags and policy text) from one JSON object string. Whole-percent values arrive from the server
 * and are stored as fractions. Optional keys that are absent leave their fields at Java defaults.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.Money;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo
{
    public static final String TAG = "StoreInfo";
    public String name;
    public String title;
    public String notifyGroup;
    public int leadTime;
    /**
     * Holds the tax rate as a fraction after parsing, so "8.25" becomes 0.0825.
     */
    public Money tax;
    
    public Money gratuity;
    public Money serviceFee;
    public String gratuitySign;
    public String serviceFeeSign;
    public boolean serviceFeeTaxable;
    public boolean gratuityTaxable;
    public boolean isGuestPhoneActive;
    public boolean isGuestPhoneRequired;
    public boolean integrated;
    public String policyDescription;
    public boolean hideIfZero;
    public String deliveryOptionsLink;

    public String policyTitle;
    
    /***
     * Function to parse a single json object into a StoreInfo
     * @return A StoreInfo class object
     */
    public static StoreInfo parseJson(String dataJson)
    {
        StoreInfo data = new StoreInfo();
        
        try {
            // A missing required key or bad JSON throws here or below and is caught at the end, so
            // the caller gets an object filled only up to the failing key.
            JSONObject storeInfoObject = new JSONObject(dataJson);
            
            data.name = storeInfoObject.getString("StoreName");
            data.title = storeInfoObject.getString("StoreTitle");
            data.notifyGroup = storeInfoObject.getString("NotifyGroup");
            data.leadTime = storeInfoObject.getInt("LeadTime");
            data.tax = new Money(storeInfoObject.getString("TaxRate"));
            // Moving the point two places left turns a whole percent into a fraction.
            data.tax.value = data.tax.value.movePointRight(-2);
            // The sign is read before the fee value because the next lines use it to decide
            // whether the fee is a percentage.
            data.serviceFeeSign = storeInfoObject.getString("ServiceFeeSign");
            data.serviceFee = new Money(storeInfoObject.getString("ServiceFeeValue"));
            // Only a "%" sign converts: "18" with "%" becomes 0.18, while any other sign keeps 18
            // as a flat amount.
            data.serviceFee.value = data.serviceFeeSign.equals("%") ? data.serviceFee.value.movePointRight(-2) : data.serviceFee.value;
            data.serviceFeeTaxable = storeInfoObject.getInt("ServiceFeeTaxable") == 1;
            data.gratuitySign = storeInfoObject.getString("GratuiteSign");
            data.gratuity = new Money(storeInfoObject.getString("GratuiteValue"));
            // Follows the same rule as the service fee, keyed on the gratuity sign.
            data.gratuity.value = data.gratuitySign.equals("%") ? data.gratuity.value.movePointRight(-2) : data.gratuity.value;
            data.gratuityTaxable = storeInfoObject.getInt("GratuiteTaxable") == 1;
            data.isGuestPhoneActive = storeInfoObject.optBoolean("IsGuestPhoneActive", false);
            data.isGuestPhoneRequired = storeInfoObject.optBoolean("IsGuestPhoneRequired", false);

            // The optional keys below are guarded by has(), so when absent, integrated and
            // hideIfZero stay false and the strings stay null.
            if(storeInfoObject.has("Integrate")){
                data.integrated = storeInfoObject.getInt("Integrate") == 1;
            }
            
            if(storeInfoObject.has("PolicyTitle"))
                data.policyTitle = storeInfoObject.getString("PolicyTitle");
            if(storeInfoObject.has("PolicyDesc"))
                data.policyDescription = storeInfoObject.getString("PolicyDesc");
            if(storeInfoObject.has("HideZeroValues"))
                data.hideIfZero = storeInfoObject.getBoolean("HideZeroValues");
            if(storeInfoObject.has("DeliveryOptionsLink"))
                data.deliveryOptionsLink = storeInfoObject.getString("DeliveryOptionsLink");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return data;
    }
}
