/*
 * Describes one log report: an int type choosing the log interface, the player's id, role name and
 * server, and free-form data. Fields start null or zero and are set one at a time; toString
 * renders all five quoted, type included.
 */
package com.galdario.dysdk.modle;

public class DysdkReportingLogBean {
    //日志接口类型
    private int type;
    //用户uid
    private String  playerId;
    //角色名
    private String playerName;
    //区服
    private String serverId ;
    //自定义搜集内容
    private String data ;

    public String getData() {
        return data;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Returns 0 when setType was never called.
     */
    public int getType() {
        return type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DysdkReportingLogBean{" +
                "type='" + type + '\'' +
                ", playerId='" + playerId + '\'' +
                ", playerName='" + playerName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
