// Stand-in for TrueLicense 2's net.java.truelicense.core.License, which no Maven registry serves;
// it holds only the members the server calls. The stand-in manager never hands one out.
package net.java.truelicense.core;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class License {

    private X500Principal holder;
    private Date issued;
    private Date notBefore;
    private Date notAfter;
    private Object extra;

    public X500Principal getHolder() {
        return holder;
    }

    public Date getIssued() {
        return issued;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
