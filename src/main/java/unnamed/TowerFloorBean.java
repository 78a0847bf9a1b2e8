/*
 * Pairs a role id with a floor number read from Dy.prefs.
 */
package unnamed;

import com.galdario.dysdk.Dy;

public class TowerFloorBean {

  public int roleId;

  public int floor;

  /**
   * The floor is loaded under the id as a decimal string key, so id 42 reads key "42" with a
   * default of 0. An id of 0 leaves both fields at 0.
   */
  public TowerFloorBean(int id) {
    if(0 != id) {
      roleId=id;
      floor= Dy.prefs.getInt(id+"",0);
    }

  }

  public int getFloor() {
    return floor;
  }

  public void setRoleId(int roleId) {
    this.roleId = roleId;
  }

  @Override
  public String toString() {
    return "DysdkTowerFloorBean{" +
      "role_id='" + roleId + '\'' +
      ", floor='" + floor + '\'' +
      '}';
  }

  public void setFloor(int floor) {
    this.floor = floor;
  }
}
