CREATE FUNCTION order_label(oid INT) RETURNS TEXT AS BEGIN RETURN upper(order_total(oid)); END;
