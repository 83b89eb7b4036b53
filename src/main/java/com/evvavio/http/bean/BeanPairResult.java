/*
 * Holds one string value that is read through getJID and written through setJID.
 */
package com.evvavio.http.bean;

public class BeanPairResult {

    private String jId;

    public String getJID() {
        return jId;
    }

    public void setJID(String jId) {
        this.jId = jId;
    }
}
