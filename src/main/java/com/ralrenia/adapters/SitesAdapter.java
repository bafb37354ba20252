package com.ralrenia.adapters;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.ralrenia.AppController;
import com.ralrenia.models.SiteModel;

import java.util.List;

/**
 * Site suggestions for an autocomplete field. Picking one fills the field with its name and
 * stores its id in AppController by type: 0 the device's site (id and name), 1 the NFC tag's
 * site, 2 the report's site.
 */
public class SitesAdapter extends ArrayAdapter<SiteModel> {

    public SitesAdapter(Context context, int resource, int textViewResourceId, List<SiteModel> sites,
                        AutoCompleteTextView autoCompleteTextView, final int type) {
        super(context, android.R.layout.simple_dropdown_item_1line, sites);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SiteModel site = getItem(position);
                AppController controller = AppController.getInstance();
                String siteId = String.valueOf(site.getId());
                if (type == 0) {
                    controller.attachDeviceSiteId = siteId;
                    controller.attachDeviceSiteName = site.getName();
                } else if (type == 1) {
                    controller.attachNFCSiteId = siteId;
                } else if (type == 2) {
                    controller.attachReportSiteId = siteId;
                }
            }
        });
    }
}
