CREATE TABLE orders (id INT, customer VARCHAR(40), total NUMERIC(10, 2));
CREATE TABLE customers (name VARCHAR(40), city TEXT);
CREATE SYNONYM ord FOR orders;
