CREATE DATABASE IF NOT EXISTS icarusdb;
USE icarusdb;

CREATE TABLE IF NOT EXISTS furniture (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    item_name VARCHAR(255),
    public_name VARCHAR(255),
    sprite_id INT
);

CREATE TABLE IF NOT EXISTS catalog_items (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    item_id INT,
    catalog_name VARCHAR(255),
    page_id INT
);

CREATE TABLE IF NOT EXISTS item_data (
    item_id INT
);
