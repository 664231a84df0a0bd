/*
 * Loads user attributes from external data sources and stores them through ABBI. fetchUserData
 * keeps the attribute list, collects the getter args of attributes whose data source is null or
 * app_api, and starts one fetcher for each source named sf_vars or wd_vars. Each fetcher reports
 * to a callback that matches keys of the returned object against those getter args, ignoring case.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataSync {
    private ArrayList<AttributeItem> attributes;

    public void fetchUserData(JSONArray dataSources, ArrayList<AttributeItem> attributes){
        // If either input is null or empty, nothing runs and the stored list is kept.
        if(attributes != null && attributes.size() > 0 && dataSources != null && dataSources.length() > 0){
            this.attributes = attributes;
            try{

                // Computed once and shared by every fetcher started below.
                final String[] fields = collectNames(attributes);
                if(fields == null || fields.length == 0){
                    return;
                }

                for(int i = 0; i < dataSources.length(); i++){
                    final JSONObject obj = dataSources.getJSONObject(i);
                    final String name = obj.optString("name");

                    if(name != null){
                        DataFetcher dataFetcher = null;
                        final FetchCallback callback = createCallback();

                        // A missing name reads as an empty string, and any unlisted name leaves
                        // dataFetcher null, so that source is skipped.
                        switch(name){
                            case "sf_vars":
                                dataFetcher = new SalesforceFetcher(fields, callback);
                                break;
                            case "wd_vars":
                                dataFetcher = new WorkdayDataLoader(fields, callback);
                                break;
                        }

                        if(dataFetcher != null){
                            dataFetcher.fetch();
                        }
                    }
                }
            }catch (Exception ex){
                // A non-object element makes getJSONObject throw, which ends the loop so later
                // sources are not fetched.
                Logger.logError(ex.getMessage());
            }
        }

    }

    private String[] collectNames(final ArrayList<AttributeItem> attributes){
        final ArrayList<String> result = new ArrayList<>();
        for(AttributeItem attr : attributes){
            if(attr.getDataSource() == null ||  attr.getDataSource().equals("app_api")){
                result.add(attr.extractGetterArg());
            }
        }

        return result.toArray(new String[result.size()]);
    }

    private FetchCallback createCallback(){
       return new FetchCallback() {
            @Override
            public void onFailure() {
                Logger.logError("WMPlugin data-fetching had failed");
            }

            @Override
            public void onSuccess(JSONObject jsonArray) {
                try {
                    Iterator<String> iterator = jsonArray.keys();
                    while(iterator.hasNext()) {
                        final String key = iterator.next();
                        // An id key, in any case, sets the user id and is not matched against
                        // attributes.
                        if(key.equalsIgnoreCase("id")){
                            ABBI.setUserId(jsonArray.optString(key));
                            continue;
                        }

                        // Reads the field at callback time, so a later fetchUserData call changes
                        // the list that pending callbacks use; every matching attribute is set,
                        // not just the first.
                        for(AttributeItem attr : attributes){
                            if(attr.extractGetterArg().toLowerCase().equals(key.toLowerCase())){
                                if(attr.isPublicGetter()){
                                    ABBI.setUserAttribute(attr.extractGetterArg(), jsonArray.optString(key));
                                }else{
                                    ABBI.setPrivateUserAttribute(attr.extractGetterArg(), jsonArray.optString(key));
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    Logger.logError(ex.getMessage());
                }
            }
        };
    }
}
