/*
 * Mutable bean describing one home member for an add or update request. Each field has a plain
 * getter and setter, and the default values mark a field as not set.
 */
package com.calverex.smart.home.sdk.bean;

/** A home member to add or update; a role of -999 and empty texts are left out of the request. */
public class MemberWrapperBean {
    private long homeId;
    private long memberId;
    private String nickName;
    /**
     * -999 is the unset marker, so a new bean sends no role until setRole is called.
     */
    private int role = -999;
    /**
     * Boxed so that null can mean no custom role, unlike role, which needs a number marker.
     */
    private Long customRoleId;
    private String headPic;
    private String countryCode;
    private String account;
    /**
     * False until set, so a new bean does not ask for automatic acceptance.
     */
    private boolean autoAccept;

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public Long getCustomRoleId() {
        return customRoleId;
    }

    public void setCustomRoleId(Long customRoleId) {
        this.customRoleId = customRoleId;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }
}
