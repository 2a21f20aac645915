package org.ta.easy.dialog.setting_data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The directory server's answer: the brand's taxi services.
 */
public class CompanyService {
    @SerializedName("taxi_list")
    private List<Taxi> taxiList;

    public List<Taxi> getTaxiList() {
        return taxiList;
    }
}
