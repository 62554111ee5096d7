// Stand-in for the printer's device API (CATS): application install request (DID_CHANGE_RESOURCE.AppInstallReq), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class AppInstallReq {

    private final int apliID;
    private final int serviceID;
    private final int reqKind;
    private final String path;
    private final String productID;
    private final long entryId;

    public AppInstallReq(HashMap<String, Object> map) {
        apliID = ResourceValues.intValue(map, "apliID");
        serviceID = ResourceValues.intValue(map, "serviceID");
        reqKind = ResourceValues.intValue(map, "reqKind");
        path = ResourceValues.stringValue(map, "path", null);
        productID = ResourceValues.stringValue(map, "productID", null);
        entryId = ResourceValues.longValue(map, "entryId");
    }

    public int getApliID() {
        return apliID;
    }

    public int getServiceID() {
        return serviceID;
    }

    public int getReqKind() {
        return reqKind;
    }

    public String getPath() {
        return path;
    }

    public String getproductID() {
        return productID;
    }

    public long getEntryId() {
        return entryId;
    }
}
