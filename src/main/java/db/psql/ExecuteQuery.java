/*
 * Writes TxnFlow records into the txnflow table of the PostgreSQL database named by the static
 * fields of db.Constants. Those fields must be set, by constructing a Constants, before the first
 * call.
 */
package db.psql;

import db.Constants;
import db.schema.TxnFlow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class ExecuteQuery {

  /** Inserts each graph as a row; a failure is printed. */
  public static void writeTxnGraph(ArrayList<TxnFlow> txnFlows) {
    // A new connection is opened on each call, and both the connection and the statement are
    // closed when the try ends, including on failure.
    try (Connection con =
            DriverManager.getConnection(
                "jdbc:postgresql://localhost/" + Constants.dbName,
                Constants.userName,
                Constants.password);
        PreparedStatement ps =
            con.prepareStatement(
                "INSERT INTO txnflow (tier, txn, flow, tiermap, time) VALUES (?, ?, ?, ?, ?)")) {
      for (TxnFlow txnFlow : txnFlows) {
        ps.setString(1, txnFlow.tier);
        ps.setString(2, txnFlow.txn);
        ps.setString(3, txnFlow.flow);
        ps.setString(4, txnFlow.tierMap);
        ps.setString(5, txnFlow.time);
        ps.addBatch();
      }
      // All rows go in one batch at the end; any SQLException, from connecting or from the batch,
      // is printed and not passed to the caller.
      ps.executeBatch();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
}
