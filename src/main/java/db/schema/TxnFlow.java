package db.schema;

/** One transaction flow graph: a row of the txnflow table (schema.sql). */
public class TxnFlow {
  public String tier;
  public String txn;
  public String flow;
  public String tierMap;
  public String time;

  public TxnFlow(String tier, String txn, String flow, String tierMap, String time) {
    this.tier = tier;
    this.txn = txn;
    this.flow = flow;
    this.tierMap = tierMap;
    this.time = time;
  }

  public String toString() {
    return tier + "|" + txn + "|" + flow + "|" + tierMap + "|" + time;
  }
}
