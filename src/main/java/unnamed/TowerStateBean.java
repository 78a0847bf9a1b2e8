/*
 * Holds one role's state: id, name, level, server id, start and end values, and a separately set
 * current role id, with a toString that lists every field.
 */
package unnamed;

public class TowerStateBean {

  public int roleId;

  public String roleName;

  public long startAt;

  public long endAt;

  public String serverId;

  /**
   * Not set by the constructor; it stays 0 until setCurRoleId is called.
   */
  public int curRoleId;

  /**
   * role_level
   */
  public int roleLevel;

  /**
   * Stores each argument as given; startAt is readable only through its public field, since it has
   * no getter.
   */
  public TowerStateBean(int role_id, String role_name, long start_at, long end_at, String server_id, int role_level) {
    roleId=role_id;
    roleName=role_name;
    startAt=start_at;
    endAt=end_at;
    serverId=server_id;
    roleLevel=role_level;


  }
  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public long getEndAt() {
    return endAt;
  }

  public int getRoleId() {
    return roleId;
  }

  public int getRoleLevel() {
    return roleLevel;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getServerId() {
    return serverId;
  }

  @Override
  public String toString() {
    return "DysdkTowerStateBean{" +
      ", role_id='" + roleId + '\'' +
      ", role_name'" +roleName +'\'' +
      ", start_at'" + startAt + '\'' +
      ", end_at='" + endAt + '\'' +
      ", server_id='" + serverId + '\'' +
      ", role_level='" + roleLevel + '\'' +
      ", cur_role_id='" + curRoleId + '\'' +
      '}';
  }

  public int getCurRoleId() {
    return curRoleId;
  }

  public void setRoleLevel(int roleLevel) {
    this.roleLevel = roleLevel;
  }

  public void setCurRoleId(int curRoleId) {
    this.curRoleId = curRoleId;
  }
}
