/*
 * Plain holder for the customer-service QQ, phone and public-account values, read through its
 * getters by the support dialog.
 */
package unnamed;

public class KefuInfo {

    public String qq;

    public String tel;

    public String gzh;

    /**
     * Getters return the fields as stored, null if never set.
     */
    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getGzh() {
        return gzh;
    }

    public void setGzh(String gzh) {
        this.gzh = gzh;
    }
}
