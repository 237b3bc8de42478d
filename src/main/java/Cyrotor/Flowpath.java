/*
 * Plain data holder for one flowpath: its id, name, parent, jpf value, tier and transaction, each
 * with a getter and a setter.
 */
package Cyrotor;

public class Flowpath {
  public String Tier;
  public String Txn;
  public String jpf;
  public String fpName;
  String Fpid;
  String parent;

  public String getTier() {
    return Tier;
  }

  public void setTier(String tier) {
    Tier = tier;
  }

  public String getTxn() {
    return Txn;
  }

  public void setTxn(String txn) {
    Txn = txn;
  }

  public String getJpf() {
    return jpf;
  }

  public void setJpf(String jpf) {
    this.jpf = jpf;
  }

  public String getFpName() {
    return fpName;
  }

  public void setFpName(String fpName) {
    this.fpName = fpName;
  }

  public String getFpid() {
    return Fpid;
  }

  public void setFpid(String fpid) {
    Fpid = fpid;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

  /**
   * Tier and Txn are not set here and stay null until their setters are called.
   */
  public Flowpath(String fpid, String fpname, String jpf, String Parent) {
    this.Fpid = fpid;
    this.fpName = fpname;
    this.parent = Parent;
    this.jpf = jpf;
  }
}
