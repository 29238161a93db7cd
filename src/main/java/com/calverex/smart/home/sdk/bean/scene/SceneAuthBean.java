/*
 * Public-field bean: a scene rule's id and name, and whether a member may run it.
 */
package com.calverex.smart.home.sdk.bean.scene;

/** Whether a member may run a scene. */
public class SceneAuthBean {
    public String ruleId;
    public String name;
    public boolean auth;
}
