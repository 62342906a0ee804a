/*
 * Holds one internal server error reported for a scan: its file name, description, id and
 * component. The setters are package-private, so only package code fills an instance, and callers
 * get read-only getters. clone always throws CloneNotSupportedException.
 */
package com.lanretro.scanengine.api;

public class InternalSrvErrInfo extends ResultInfo {
    private String strFileName;
    private String strErrDesc;
    private String strErrId;
    private String strComponentName;

    InternalSrvErrInfo() {
    }

    ;

    void setfileName(String fileName) {
        strFileName = fileName;
    }

    void setErrDesc(String errDesc) {
        strErrDesc = errDesc;
    }

    void setErrId(String errId) {
        strErrId = errId;
    }

    void setComponentName(String compName) {
        strComponentName = compName;
    }


    public String getFileName() {
        return strFileName;
    }

    public String getErrDesc() {
        return strErrDesc;
    }

    public String getErrId() {
        return strErrId;
    }

    public String getComponentName() {
        return strComponentName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
