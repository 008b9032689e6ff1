/*
 * Realm record holding a user's link identifiers and token, plus a main and a minor version that
 * both start at 1.
 */
package jp.co.mivavio.vaccine.realm;

import io.realm.RealmObject;

public class LinkInfo extends RealmObject {

    private String userId;
    private String linkId;
    private String linkToken;
    private int mainVersion;
    private int minorVersion;

    public LinkInfo() {
        super();
        this.userId = "";
        this.linkId = "";
        this.linkToken = "";
        this.mainVersion = 1;
        this.minorVersion = 1;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getLinkToken() {
        return linkToken;
    }

    public void setLinkToken(String linkToken) {
        this.linkToken = linkToken;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
        // Besides storing the field, hands the value to the shared RealmManager, so the manager
        // receives every main version set through this method.
        RealmManager.getShared().setMainVersion(mainVersion);
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public boolean isGuest() {
        // Guest status depends only on userId being exactly "guest"; a user whose userId was never
        // set is not a guest.
        return this.userId.equals("guest");
    }
}
