SELECT * FROM orders;
SELECT o.customer, count(*) FROM ord o WHERE o.total > :min GROUP BY o.customer;
SELECT c.name FROM customers c WHERE EXISTS (SELECT 1 FROM orders WHERE customer = c.name);
INSERT INTO orders VALUES (1, 'ann', 10);
SELECT order_total(1), order_tax(1), order_label(1), add_order(2, 'bob'), payroll.bonus(3), payroll.raise(4), upper('x');
COMMIT;
\connect shop
