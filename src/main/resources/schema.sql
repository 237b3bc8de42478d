-- The table that db.psql.ExecuteQuery writes each transaction flow graph into.
CREATE TABLE IF NOT EXISTS txnflow (
  tier    text,
  txn     text,
  flow    text,
  tiermap text,
  time    text
);
