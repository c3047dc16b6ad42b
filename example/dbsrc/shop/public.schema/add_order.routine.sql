CREATE FUNCTION add_order(oid INT, who TEXT) RETURNS NUMERIC AS BEGIN INSERT INTO orders VALUES (oid, who, 0); RETURN order_total(oid); END;
