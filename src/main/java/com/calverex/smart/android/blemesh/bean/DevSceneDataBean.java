/*
 * Public-field bean for one scene operation, carrying both a single nodeId and a nodeIdList field.
 */
package com.calverex.smart.android.blemesh.bean;

import java.util.List;

/** A scene to write on (type 0) or clear from (type 2) the nodes of a SIG mesh. */
public class DevSceneDataBean {
    public int type;
    public int sceneId;
    /** The scene's address in the mesh. */
    public String localId;
    /** The dps the scene sets, as JSON by dp id. */
    public String dps;
    public String nodeId;
    public List<String> nodeIdList;
}
