package org.ta.easy.dialog.setting_data;

import com.google.gson.annotations.SerializedName;

import org.ta.easy.utils.base.ServicesTable;

/**
 * One item of the directory's "taxi_list", keyed by the services table's column names.
 */
public class Taxi {
    @SerializedName(ServicesTable.Columns.ID)
    public int id;
    @SerializedName(ServicesTable.Columns.PROTOCOL)
    public String protocol;
    @SerializedName(ServicesTable.Columns.IP)
    public String ip;
    @SerializedName(ServicesTable.Columns.FORMAT)
    public String format;
    @SerializedName(ServicesTable.Columns.DETAIL)
    public String detail;
}
